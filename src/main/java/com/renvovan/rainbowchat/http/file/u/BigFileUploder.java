/*
 * Accepts a file split into numbered chunks over multipart HTTP POST (GET goes to the same
 * handler) and stores each chunk under a per-file directory. When the request carrying the last
 * chunk arrives, it joins chunks 1..N into one file named by the lowercase MD5 the client sent.
 * Form fields must come before the file part in the request body, because they are read as the
 * parts are iterated and are checked only when the file part is reached. After merging, the chunk
 * files and their directory are removed and a database row keyed by that MD5 is inserted or
 * updated.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.http.logic.LogicProcessor2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;

/**
 * 支持分片上传的大文件上传接口servlet。
 */
public class BigFileUploder extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    /**
     * Parts up to 200 KB (204800 bytes) stay in memory; larger parts are spooled to repositoryDir.
     */
    private static final int THRESHOLD_SIZE = 1024 * 200;
    /**
     * Passed to setSizeMax, which limits the whole request to 200 MB (209715200 bytes), so one
     * chunk request, fields included, must stay under it.
     */
    private static final int MAX_FILE_SIZE = 1024 * 1024 * 200;
    private static final int MAX_REQUEST_SIZE = 1024 * 1024 * 200;

    /** 该目录用于保存最终文件，分块上传时的各块目录也建在其下 */
    private String uploadDir;
    /** 该目录用于保存item对象超越指定大小THRESHOLD_SIZE时的临时文件 */
    private String repositoryDir;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET is handled exactly like POST, so a plain non-multipart GET fails the multipart check
        // and gets a 500.
        this.doPost(request, response);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // The spool directory for large parts is the JVM temp directory, as resolved by
        // commons-io.
        this.repositoryDir = FileUtils.getTempDirectoryPath();
        // getChunckFileDir joins this root to names by plain string concatenation, so it needs a
        // trailing separator for chunk directories to land inside it.
        this.uploadDir = getFileSaveDir();

        LoggerFactory.getLog().debug("【大文件上传】临时目录：" + this.repositoryDir);
        LoggerFactory.getLog().debug("【大文件上传】文件目录：" + this.uploadDir);

        // Created once at startup so that the merged files, which are written directly into this
        // directory, have a parent.
        File uploadFile = new File(this.uploadDir);
        if (!uploadFile.exists())
        {
            uploadFile.mkdirs();
        }
    }

    @SuppressWarnings({ "unchecked" })
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        LoggerFactory.getLog().debug("[HTTP大文件上传] 正在处理大文件上传请求 。。。。。。");

        // Opened only for the merge after the last chunk; the finally block closes it, so an
        // exception in the middle of the merge still releases the final file.
        BufferedOutputStream os = null;

        // 块文件
        Integer chunk = null; // 分段上传时，当前收到的是第几块（从1开始）
        Integer chunksTotal = null; // 分段上传时，文件一共拆分成了几块
        String newFileName = null; // 文件真实名称
        String totalLength = null; // 文件大小：字节
        // Lowercased whole-file MD5 from the totalFileMd5 field; it also serves as the database
        // key.
        String stsFileMd5 = null;
        // 块数据到达时确定的小写md5，用于块文件及最终文件的命名
        String fileMd5 = null;
        // 分块文件的保存目录
        File sliceDirPathFile = null;

        // 附加参数
        String token = null;
        String user_uid = null;

        // Every failure below, whether from parsing, validation or merge I/O, ends in the single
        // catch, which answers 500 with the masked parameter list.
        try
        {
            response.setCharacterEncoding("UTF-8");

            // 【1】文件上传位置检查
            if (this.uploadDir == null)
            {
                throw new IllegalArgumentException("[HTTP大文件上传] uploadDir == null!");
            }
            // 【2】检查是否是文件上传请求
            if (!ServletFileUpload.isMultipartContent(request))
            {
                LoggerFactory.getLog()
                        .error("[HTTP大文件上传] 没有需要上传的文件，ServletFileUpload.isMultipartContent(request)!=true!");

                throw new IllegalArgumentException("[HTTP大文件上传] Not file to upload!");
            }

            /***
             * form表单每个部分封装成一个FileItem item 对象
             */
            DiskFileItemFactory factory = new DiskFileItemFactory(); // 实例化一个硬盘文件工厂
            factory.setSizeThreshold(THRESHOLD_SIZE);// 设置上传文件时用于临时存放文件的内存大小，这里是200K，超过200K，生成一个文件存放到临时目录中。
            factory.setRepository(new File(this.repositoryDir)); // 设置存放临时文件的目录
            // 创建一个新的文件上传处理程序,实例化
            ServletFileUpload upload = new ServletFileUpload(factory);
            // 设置最大尺寸，这里是200MB
            upload.setSizeMax(MAX_FILE_SIZE);

            // parseRequest reads the whole body first; the loop then sees the parts in the order
            // the client sent them, so field values count only if they came before the file part.
            Iterator<FileItem> items = upload.parseRequest(request).iterator();
            while (items.hasNext())
            {
                FileItem item = items.next();
                if (item.isFormField())
                {
                    // Unknown field names are ignored; a non-numeric chunk or chunks value throws
                    // NumberFormatException and ends in the 500 response.
                    if (item.getFieldName().equals("chunk"))
                    {
                        chunk = Integer.parseInt(item.getString());
                    }
                    else if (item.getFieldName().equals("chunks"))
                    {
                        chunksTotal = Integer.parseInt(item.getString());
                    }
                    else if (item.getFieldName().equals("name"))
                    {
                        newFileName = new String(item.getString());
                    }
                    else if (item.getFieldName().equals("totalLength"))
                    {
                        totalLength = new String(item.getString()); // 文件大小：字节
                    }
                    else if (item.getFieldName().equals("totalFileMd5"))
                    {
                        stsFileMd5 = new String(item.getString());
                        if (stsFileMd5 != null)
                        {
                            stsFileMd5 = stsFileMd5.toLowerCase();
                        }
                    }

                    // 附加参数
                    else if (item.getFieldName().equals("token"))
                    {
                        token = new String(item.getString());
                    }
                    else if (item.getFieldName().equals("user_uid"))
                    {
                        user_uid = new String(item.getString());
                    }
                }
                else
                {
                    // The token is shown only as *** so it never reaches the log.
                    String paramsDesc = "[其它参数：" + "schunk=" + chunk + ", schunks=" + chunksTotal + ",name="
                            + newFileName + ", totalLength=" + totalLength + ", totalFileMd5=" + stsFileMd5
                            + ", token=" + (token == null ? null : "***") + ", user_uid=" + user_uid + "]";
                    LoggerFactory.getLog()
                            .error("[HTTP大文件上传] 正在处理文件\"块\"数据，item.getName=" + item.getName() + paramsDesc);

                    // Before the file part can be saved, chunk, chunks, name, totalLength and
                    // totalFileMd5 must all be present; token and user_uid are optional.
                    if (chunk == null || chunksTotal == null || CommonUtils.isStringEmpty(newFileName, true)
                            || CommonUtils.isStringEmpty(totalLength, true) || CommonUtils.isStringEmpty(stsFileMd5, true))
                    {
                        throw new IllegalArgumentException("[HTTP大文件上传] 无效的form data：" + paramsDesc + "!");
                    }

                    stsFileMd5 = stsFileMd5.toLowerCase();
                    fileMd5 = stsFileMd5;

                    // md5与user_uid会作为目录名及文件名的一部分，须各自构成单一的文件名
                    if (!isPlainFileName(fileMd5)
                            || !isPlainFileName(fileMd5 + ((user_uid != null) ? "_" + user_uid : "")))
                    {
                        // Example: for md5 "a/b", new File("a/b").getName() is "b", so the check
                        // fails and the request is rejected before any directory is built.
                        throw new IllegalArgumentException("[HTTP大文件上传] 无效的form data：" + paramsDesc + "!");
                    }

                    /**
                     * 当前单个分段文件的保存路径，目录路径结构：
                     * this.uploadDir/{stsFileMd5}_{user_uid}/{chunk}_{stsFileMd5}  ==> file
                     */
                    String sliceDirPath = getChunckFileDir(fileMd5, user_uid);
                    // Example: md5 "abc" and user_uid "42" give {root}abc_42/, while no user_uid
                    // gives {root}abc/, so different users uploading the same file keep separate
                    // chunk directories.
                    sliceDirPathFile = new File(sliceDirPath);
                    // 判断分块文件保存目录是否存在，不存在就创建
                    if (!sliceDirPathFile.exists())
                    {
                        // All chunk requests of one file share this directory, so only the first
                        // request to reach it creates it.
                        sliceDirPathFile.mkdirs();

                        LoggerFactory.getLog().error("[HTTP大文件上传-第" + chunk + "/" + chunksTotal + "块] "
                                + newFileName + "的各分\"块\"保存目录:" + sliceDirPathFile.getAbsolutePath()
                                + "创建成功！");
                    }

                    if (fileMd5 != null)
                    {
                        // 当前单个分段文件的文件名
                        String tempFileName = chunk + "_" + fileMd5;

                        // Chunk k is saved as k_{md5}, for example 3_abc; the merge loop rebuilds
                        // exactly these names for 1..chunks.
                        File chunkHome = new File(sliceDirPathFile, tempFileName);
                        item.write(chunkHome); // 每一块分割文件保存

                        LoggerFactory.getLog().error("[HTTP大文件上传-第" + chunk + "/" + chunksTotal + "块] "
                                + newFileName + "的\"块\":" + chunkHome.getAbsolutePath() + "写入磁盘成功完成！");
                    }
                }
            }

            // 最后一块上传完成时，将各块合并为最终文件
            if (chunk != null && chunk.intValue() == chunksTotal.intValue())
            {
                // A merge is started only by the request whose chunk number equals chunks, so that
                // chunk must be sent last, after all the others are on disk. If an earlier chunk
                // is missing, readFileToByteArray throws and the request ends in a 500.
                LoggerFactory.getLog().error("[HTTP大文件上传-第" + chunk + "/" + chunksTotal + "块] " + newFileName
                        + "的最后一块上传完成，马上合并为最终文件：" + this.uploadDir + fileMd5 + " >>>>>>>>");

                // 找到合成后的文件的存放位置
                File finalFile = new File(this.uploadDir, fileMd5);
                // The merged file is named only by the MD5 and placed in the root directory;
                // FileOutputStream truncates any existing file with that name.
                os = new BufferedOutputStream(new FileOutputStream(finalFile));

                for (int i = 1; i <= chunksTotal; i++)
                {
                    // 创建块文件对象
                    File chunkFile = new File(sliceDirPathFile, i + "_" + fileMd5);

                    // Each chunk is read fully into memory before it is written, so each step
                    // needs memory for one whole chunk.
                    os.write(FileUtils.readFileToByteArray(chunkFile));
                    os.flush();

                    // 每个分片合并结束一次  就删除一次
                    chunkFile.delete();

                    LoggerFactory.getLog().error("[HTTP大文件上传-第" + chunk + "/" + chunksTotal + "块] "
                            + newFileName + "的最终保存文件：" + this.uploadDir + fileMd5 + "已合并完成第" + i + "块...");
                }

                // 所有块合并完也要刷新输出目标末尾的缓存区，否则可能会写入内容缺失
                os.flush();

                LoggerFactory.getLog().error("[HTTP大文件上传-第" + chunk + "/" + chunksTotal + "块] "
                        + newFileName + "的最终保存文件：" + this.uploadDir + fileMd5 + "已全部合并完成！");

                // 保存文件记录到数据库
                afterTotalFileUploadComplete(newFileName, finalFile.length(), stsFileMd5.toLowerCase(), user_uid);

                // 删除分块文件临时目录
                try
                {
                    // File.delete removes a directory only when it is empty, so this works only if
                    // the loop deleted every chunk. A database error in the previous call
                    // propagates to the outer catch and skips this cleanup.
                    if (sliceDirPathFile.exists())
                    {
                        String sliceDirAbsPath = sliceDirPathFile.getAbsolutePath();
                        sliceDirPathFile.delete();

                        LoggerFactory.getLog().error("[HTTP大文件上传] " + newFileName + "的分块文件临时目录："
                                + sliceDirAbsPath + "也已成功删除完成.");
                    }
                }
                catch (Exception e)
                {
                    LoggerFactory.getLog().error(e);
                }
            }
        }
        catch (Exception e)
        {
            // The same masked description is both logged and written as the 500 response body; on
            // success no body is written.
            String paramsDesc = "[其它参数：" + "schunk=" + chunk + ", schunks=" + chunksTotal + "newFileName=" + newFileName
                    + ", totalLength=" + totalLength + ", totalFileMd5=" + stsFileMd5 + ", token="
                    + (token == null ? null : "***") + ", user_uid=" + user_uid + "]";

            LoggerFactory.getLog().error("[HTTP大文件上传] 出错了，客户端上传的各参数：" + paramsDesc, e);

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(paramsDesc);
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception e)
                {
                    LoggerFactory.getLog().error(e);
                }
            }
        }
    }

    /**
     * 返回大文件上传的根保存目录。
     */
    public static String getFileSaveDir()
    {
        // The same configured root that init stores in uploadDir.
        return BaseConf.getInstance().getDIR_USER_BIGFILE_UPLOAD();
    }

    /**
     * 依据传入目标文件的相对路径，返回该文件的绝对路径。
     * <p>
     * 最终保存的全路径文件是由：文件的根路径+该文件的相对路径组成。
     *
     * @param saveFileRelativePath 目标文件存储的相对路径
     * @return 目标文件的完整绝对路径
     */
    public static String getFileSavePath(String saveFileRelativePath)
    {
        // Plain concatenation: root "/data/big/" with "abc" gives "/data/big/abc", where a file
        // merged under the MD5 "abc" is placed.
        return BaseConf.getInstance().getDIR_USER_BIGFILE_UPLOAD() + saveFileRelativePath;
    }

    /***
     * 大文件分块保存专用目录获取。
     * <br>
     * 返回值如：{文件存储根路径}{stsFileMd5}_{userUid}/
     *
     * @param stsFileMd5 目标文件的stsFileMd5
     * @param userUid    用户uid
     * @return 大文件分块保存专用目录
     */
    public static String getChunckFileDir(String stsFileMd5, String userUid)
    {
        // The trailing slash lets callers append names directly; when userUid is null the suffix
        // is left out entirely instead of becoming "_null".
        return getFileSaveDir() + stsFileMd5 + ((userUid != null) ? "_" + userUid : "") + "/";
    }

    /**
     * 判断给定字符串是否是不含任何目录成分的单一文件名。
     */
    public static boolean isPlainFileName(String name)
    {
        // "." and ".." are excluded explicitly because File.getName returns them unchanged; a name
        // with a path separator fails because getName keeps only the last segment, e.g. "x/y"
        // yields "y".
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /***
     * 最终文件上传完成后的逻辑处理方法。
     * <p>
     * 【保存相关数据到数据库表】
     * 表missu_big_files中已有该md5的记录时更新该记录，否则插入一条新记录。
     *
     * @param fileName       大文件真实名称
     * @param stsFileSize    大文件真实大小
     * @param stsFileMd5Hex  大文件最终md5
     * @param userUid        用户uid
     * @throws Exception
     */
    private void afterTotalFileUploadComplete(String fileName, long stsFileSize, String stsFileMd5Hex
            , String userUid) throws Exception
    {
        // The update branch matches on this lowercased value, while the insert stores the argument
        // as given; doPost already passes a lowercased value, so the two agree.
        String md5Lower = stsFileMd5Hex.toLowerCase();

        // md5来自客户端，拼接进sql前先转义反斜杠和引号
        String escapedMd5 = md5Lower.replace("\\", "\\\\").replace("'", "''");
        // If a row for this MD5 exists it is updated in place, so repeated uploads of the same
        // content keep one row showing the latest name, size and uploader.
        if (LogicProcessor2.db.queryData("select 1 from missu_big_files where res_md5='"
                + escapedMd5 + "'").size() > 0)
        {
            String sql = "update missu_big_files set res_file_name=?,res_human_size=?,res_size=?,update_time="
                    + DBDepend.getDefaultDatetimeFunc() + ", update_user_id=? where res_md5=?";
            // The uploader is recorded as update_user_id, and the row's create_user_uid is left
            // unchanged.
            LogicProcessor2.db.update(sql, new Object[] { fileName, CommonUtils.getConvenientFileSize(stsFileSize, 2), stsFileSize,
                    userUid, md5Lower }, false);
        }
        else
        {
            String sql = "INSERT INTO missu_big_files("
                    + "res_type,res_file_name,res_human_size,res_size,res_md5"
                    + ",create_time,create_user_uid"
                    + ") VALUES(?,?,?,?,?, " + DBDepend.getDefaultDatetimeFunc() + ",?)";

            // res_type is always the string "0" for rows inserted here, and the size is stored
            // both as a raw byte count and in the readable form from getConvenientFileSize.
            LogicProcessor2.db.update(sql, new Object[] { "0", fileName, CommonUtils.getConvenientFileSize(stsFileSize, 2),
                    stsFileSize, stsFileMd5Hex, userUid }, false);
        }
    }
}
