/*
 * Runs the file servlets of the started web app end to end. Files are uploaded with multipart and
 * fetched with plain GETs, and the tests then check the files under DIR and the rows in
 * missu_users_binary, missu_users and missu_big_files. Message images and voices arrive in unread
 * folders and move to read folders when downloaded with need_dump=1. Profile photos and voices
 * count their views, avatars replace older ones, and big files arrive in chunks that are then
 * joined. The downloader finishes its moves and counts only after sending the bytes, so checks
 * that follow a download go through await. Every file name comes from unique, so tests and
 * repeated runs never share a file.
 */
package com.renvovan.rainbowchat.http.file;

import static com.renvovan.rainbowchat.ServerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import com.renvovan.rainbowchat.BaseConf;

/** The upload/download servlets, the chunked big-file upload and the timed restore, against the started web app. */
public class FileServletsTest
{
	/**
	 * The server's file root as these tests expect it; every path checked below is built on it.
	 */
	private static final String DIR = "/tmp/rainbowchat_files/";

	@Test
	public void msgImageUploadThenDownloadAndDump() throws Exception
	{
		String name = unique(".png");
		byte[] png = png(300, 200);
		// An upload that carries user_uid makes the server write a th_ thumbnail beside the image.
		// errorPaths shows that none is made without it.
		multipart("MsgImageUploader", fields("user_uid", "400001", "file_name", name, "token", "t"), png);
		assertTrue(new File(DIR + "img/unread/th_" + name).isFile());
		// A download without need_dump returns the exact bytes and leaves the image in unread.
		assertArrayEquals(png, get("BinaryDownloader?action=image_d&user_uid=400001&file_name=" + name));
		assertTrue(new File(DIR + "img/unread/" + name).isFile());

		// need_dump=1 moves both the image and its thumbnail from unread to read once the bytes
		// have been sent, so the removal is awaited before the other checks.
		assertArrayEquals(png, get("BinaryDownloader?action=image_d&need_dump=1&file_name=" + name));
		assertEquals(false, await(false, () -> new File(DIR + "img/unread/th_" + name).exists()));
		assertFalse(new File(DIR + "img/unread/" + name).exists());
		assertArrayEquals(png, Files.readAllBytes(new File(DIR + "img/read/" + name).toPath()));
		assertTrue(new File(DIR + "img/read/th_" + name).isFile());
	}

	@Test
	public void msgVoiceUploadThenDownloadAndDump() throws Exception
	{
		String name = unique(".amr");
		byte[] voice = "#!AMR voice bytes".getBytes(StandardCharsets.UTF_8);
		multipart("MsgVoiceUploader", fields("user_uid", "400001", "file_name", name, "token", "t"), voice);
		// A voice is stored byte for byte, with no thumbnail.
		assertArrayEquals(voice, Files.readAllBytes(new File(DIR + "voice/unread/" + name).toPath()));

		assertArrayEquals(voice, get("BinaryDownloader?action=voice_d&need_dump=1&file_name=" + name));
		assertEquals(false, await(false, () -> new File(DIR + "voice/unread/" + name).exists()));
		assertTrue(new File(DIR + "voice/read/" + name).isFile());
	}

	@Test
	public void myPhotoUploadAndViewCount() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1"), name = unique(".png");
		byte[] png = png(400, 300);
		multipart("MyPhotoUploder", fields("user_uid", uid, "file_name", name, "token", "t"), png);
		assertTrue(new File(DIR + "photo/th_" + name).isFile());
		// A photo is stored with res_type 0 and res_size equal to its byte count; the profile
		// voice below gets res_type 1.
		assertEquals("0", item("res_type", name));
		assertEquals(String.valueOf(png.length), item("res_size", name));

		// Fetching the th_ thumbnail leaves view_count at 0. Only the full photo raises it, to 1,
		// after the reply has been sent.
		assertTrue(get("BinaryDownloader?action=photo_d&file_name=th_" + name).length > 0);
		assertEquals("0", item("view_count", name));
		assertArrayEquals(png, get("BinaryDownloader?action=photo_d&file_name=" + name));
		assertEquals("1", await("1", () -> item("view_count", name)));
	}

	@Test
	public void myVoiceUploadAndPlayCount() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "0"), name = unique(".amr");
		byte[] voice = "profile voice".getBytes(StandardCharsets.UTF_8);
		multipart("MyVoiceUploader", fields("user_uid", uid, "file_name", name, "token", "t"), voice);
		assertEquals("1", item("res_type", name));
		assertEquals(uid, item("user_uid", name));

		// Playing a profile voice is counted in view_count just like a photo view.
		assertArrayEquals(voice, get("BinaryDownloader?action=pvoice_d&file_name=" + name));
		assertEquals("1", await("1", () -> item("view_count", name)));
	}

	@Test
	public void userAvatarUploadReplaceAndDownload() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1"), first = unique(".png"), second = unique(".png");
		multipart("UserAvatarUploader", fields("user_uid", uid, "file_name", first, "token", "t"), png(200, 200));
		assertTrue(new File(DIR + "avatar/th_" + first).isFile());
		byte[] png = png(150, 100);
		// The second upload deletes the first avatar and its thumbnail and points
		// user_avatar_file_name at the new one.
		multipart("UserAvatarUploader", fields("user_uid", uid, "file_name", second, "token", "t"), png);
		assertFalse(new File(DIR + "avatar/" + first).exists());
		assertFalse(new File(DIR + "avatar/th_" + first).exists());
		assertTrue(new File(DIR + "avatar/th_" + second).isFile());
		assertEquals(second, db.querySingleItem("select user_avatar_file_name from missu_users where user_uid=" + uid));

		// user_local_cached_avatar names the copy the client already has. A stale name gets the
		// current avatar, the current name gets an empty body, and enforceDawnload=1 sends the
		// avatar anyway.
		String ad = "UserAvatarDownloader?action=ad&user_uid=" + uid + "&user_local_cached_avatar=";
		assertArrayEquals(png, get(ad + first));
		assertEquals(0, get(ad + second).length);
		assertArrayEquals(png, get(ad + second + "&enforceDawnload=1"));
	}

	@Test
	public void bigFileChunkedUpload() throws Exception
	{
		String uid = register(uniqueMail(), "pw", null, "1");
		// A 36-character UUID repeated 100 times is 3600 bytes, so part is 1200. The chunks then
		// cover 0-1200, 1200-2400 and 2400-3600, and the last chunk would also take any remainder.
		byte[] data = UUID.randomUUID().toString().repeat(100).getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		int part = data.length / 3;
		for (int chunk = 1; chunk <= 3; chunk++)
		{
			byte[] piece = java.util.Arrays.copyOfRange(data, (chunk - 1) * part, chunk == 3 ? data.length : chunk * part);
			// totalFileMd5 is sent in upper case, yet the folders and res_md5 are expected in the
			// lower-case hex that md5Hex gives.
			assertEquals(200, multipart("BigFileUploader", fields("chunk", "" + chunk, "chunks", "3", "name", "report.pdf"
					, "totalLength", "" + data.length, "totalFileMd5", md5.toUpperCase(), "token", "t", "user_uid", uid), piece));
			if (chunk == 1)
				assertTrue(new File(DIR + "bigfile/" + md5 + "_" + uid + "/1_" + md5).isFile());
		}
		// After the third chunk the pieces are joined into bigfile/md5 and the chunk folder is
		// gone. missu_big_files then holds the name, size, uploader and file_status 0.
		assertArrayEquals(data, Files.readAllBytes(new File(DIR + "bigfile/" + md5).toPath()));
		assertFalse(new File(DIR + "bigfile/" + md5 + "_" + uid).exists());
		String[] row = db.querySingleRowItems("select res_file_name, res_size, create_user_uid, file_status from missu_big_files where res_md5='" + md5 + "'");
		assertArrayEquals(new String[] { "report.pdf", "" + data.length, uid, "0" }, row);
	}

	@Test
	public void timedRestoreMovesTimedOutFiles() throws Exception
	{
		// The timer's tick (actionPerformed) runs here on the directories and timeout of base_conf.properties;
		// the files are dated back past AUTO_TIMING_RESTORE_IMG_AND_VOICE_TIMEOUT instead of waiting for it.
		long timeout = Long.parseLong(BaseConf.getInstance().getAUTO_TIMING_RESTORE_IMG_AND_VOICE_TIMEOUT());
		String old = unique(".png"), fresh = unique(".png"), voice = unique(".amr");
		File oldImg = touch(DIR + "img/unread/" + old), freshImg = touch(DIR + "img/unread/" + fresh), oldVoice = touch(DIR + "voice/unread/" + voice);
		// Backdating by the timeout plus one minute puts both files past the limit. The fresh
		// image keeps the current time and must stay where it is.
		oldImg.setLastModified(System.currentTimeMillis() - timeout - 60000);
		oldVoice.setLastModified(System.currentTimeMillis() - timeout - 60000);

		// Calling the tick directly with a null event moves every timed-out unread file into its
		// timeout folder.
		TimmingRestoreImgAndVoice.getInstance().actionPerformed(null);
		assertFalse(oldImg.exists());
		assertTrue(new File(DIR + "img/timeout/" + old).isFile());
		assertFalse(oldVoice.exists());
		assertTrue(new File(DIR + "voice/timeout/" + voice).isFile());
		assertTrue(freshImg.isFile());
	}

	@Test
	public void fileNamesStayInsideTheirFolders() throws Exception
	{
		String name = unique(".amr");
		File outside = touch(DIR + "voice/" + name);
		// A name starting with ../ would point at voice/ itself. The download is refused with 500,
		// and the file is neither moved nor removed.
		assertEquals(500, code("BinaryDownloader?action=voice_d&need_dump=1&file_name=../" + name));
		assertTrue(outside.isFile());
		// The upload under the same name must not overwrite that file either, so it still holds
		// the three bytes that touch wrote.
		multipart("MsgVoiceUploader", fields("user_uid", "400001", "file_name", "../" + name, "token", "t"), new byte[] { 9 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(outside.toPath()));
	}

	@Test
	public void errorPaths() throws Exception
	{
		// a missing file gives 500, an unknown action an empty 200; a chunk without its md5 or a plain POST gives 500
		assertEquals(500, code("BinaryDownloader?action=image_d&file_name=" + unique(".png")));
		assertEquals(0, get("BinaryDownloader?action=nope&file_name=x").length);
		assertEquals(0, get("UserAvatarDownloader?action=ad&user_uid=-1").length);
		// This chunk carries no totalFileMd5 or user_uid field.
		assertEquals(500, multipart("BigFileUploader", fields("chunk", "1", "chunks", "1", "name", "a.txt", "totalLength", "3"), new byte[3]));
		HttpURLConnection con = (HttpURLConnection) new URL(ROOT + "BigFileUploader").openConnection();
		con.setDoOutput(true);
		// A URL-encoded body with no multipart parts is refused with 500 as well.
		con.getOutputStream().write("chunk=1".getBytes());
		assertEquals(500, con.getResponseCode());
		// an image upload without user_uid saves the file but makes no thumbnail
		String name = unique(".png");
		multipart("MsgImageUploader", fields("file_name", name), png(50, 50));
		assertTrue(new File(DIR + "img/unread/" + name).isFile());
		assertFalse(new File(DIR + "img/unread/th_" + name).exists());
	}

	private static String unique(String ext)
	{
		return "t" + UUID.randomUUID().toString().replace("-", "") + ext;
	}

	private static byte[] png(int w, int h) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// A single red pixel in the middle; the tests compare only bytes, so any size works.
		img.setRGB(w / 2, h / 2, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static File touch(String path) throws Exception
	{
		File f = new File(path);
		f.getParentFile().mkdirs();
		// Three known bytes let fileNamesStayInsideTheirFolders tell whether the file was
		// overwritten.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		return f;
	}

	/** The downloader moves files and counts views after the bytes are sent, so the client may see the reply first. */
	private static <T> T await(T expected, Callable<T> value) throws Exception
	{
		// Polls up to 50 times at 50 ms, about 2.5 s. It then returns a fresh value, so the
		// caller's assertEquals shows what was actually found.
		for (int i = 0; i < 50 && !expected.equals(value.call()); i++)
			Thread.sleep(50);
		return value.call();
	}

	private static String item(String column, String fileName) throws Exception
	{
		// Reads one column of the missu_users_binary row for the uploaded file name.
		return db.querySingleItem("select " + column + " from missu_users_binary where res_file_name='" + fileName + "'");
	}

	private static int code(String pathAndQuery) throws Exception
	{
		return ((HttpURLConnection) new URL(ROOT + pathAndQuery).openConnection()).getResponseCode();
	}

	private static byte[] get(String pathAndQuery) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(ROOT + pathAndQuery).openConnection();
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream())
		{
			return in.readAllBytes();
		}
	}
}
