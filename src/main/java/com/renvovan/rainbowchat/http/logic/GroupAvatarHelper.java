/*
 * Builds a group's avatar by shrinking each member's avatar file onto a small white tile and
 * arranging the tiles on a 112 by 112 grey canvas, which is saved as a JPEG named after the group
 * id. generateGroupAvatar drives the flow. It reads the member count and the last tile count from
 * group_base and decides whether regeneration is needed. It then queries the members' avatar file
 * names, calls getCombinationOfhead, and on success stores how many files were used.
 * getCombinationOfhead turns each name into a path and passes it to resize2. resize2 falls back to
 * a lazily loaded, shared default avatar when no image can be read.
 */
package com.renvovan.rainbowchat.http.logic;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * 用九宫格图片拼合生成群聊头像的帮助类。
 *
 */
public final class GroupAvatarHelper
{
	/** 各成员头像之间以及与画布边缘的间距，单位：像素px */
	private final static int SIDE = 6;
	/** 合成后的群组头像高（单位像素） */
	private final static int CANVANS_H = 112 ;
	/** 合成后的群组头像宽（单位像素） */
	private final static int CANVANS_W = 112 ;
	/** 1张头像时显示的尺寸 */
	private final static int ONE_IMAGE_SIZE = 100;
	/** 2~4张头像时显示的尺寸 */
	private final static int TWO_IMAGE_SIZE = 47;
	/** 5~9张头像时显示的尺寸 */
	private final static int FIVE_IMAGE_SIZE = 29;

	/**
	 * 默认群成员头像。
	 */
	private static BufferedImage defaultGroupMemberAvatar = null;

	/** 第一步：查询群内最多9个成员的头像文件名。
	 * 	第二步：将这些头像拼合成宫格图片作为群头像。
	 */
	public static boolean generateGroupAvatar(String gid)
	{
		LoggerFactory.getLog().debug("【生成群聊头像-START】群组"+gid+"的头像生成马上开始。。。。。。");

		long startTime = System.currentTimeMillis();

		boolean success = false;

		try
		{
			// 对拼入SQL的群id做转义，防止SQL注入
			String gidForSql = (gid == null ? null : gid.replace("'", "''"));
			// Backslashes are doubled only on MySQL, where a backslash is an escape character
			// inside string literals. Quotes were already doubled above for every database.
			if(gidForSql != null && DBShell.isMySQL())
				gidForSql = gidForSql.replace("\\", "\\\\");

			String sql1 = "select g_member_count,avatar_include_cnt from group_base where g_id='"+gidForSql+"'";

			// row[0] is the total member count and row[1] is the number of avatars used in the
			// last composite. A value that cannot be read as a number becomes 0, which makes the
			// check below carry on and regenerate.
			String[] row = GroupChatProcessor.db.querySingleRowItems(sql1);
			int g_member_count = CommonUtils.getIntValue(row[0], 0);
			int avatar_include_cnt = CommonUtils.getIntValue(row[1], 0);

			// 群员数超过9个且上次拼合已用满9个头像时，无需重新生成群头像
			if(g_member_count <= 9 || avatar_include_cnt < 9)
				LoggerFactory.getLog().debug("【生成群聊头像-continue】群组"+gid+"的头像将继续生成>>> ，"
						+"原因：（当前群员总数="+g_member_count+ ", 上次拼合使用头像数="+avatar_include_cnt+"）。"
						);
			else
			{
				LoggerFactory.getLog().debug("【生成群聊头像-END】群组"+gid+"的头像无需再次生成，"
						+"原因：（当前群员总数="+g_member_count+ ", 上次拼合使用头像数="+avatar_include_cnt+"）。"
						);
				// For example, 12 members with a previous count of 9 return false here and leave
				// the image alone. 12 members with a previous count of 5 carry on.
				return false;
			}

			StringBuilder sql2 = new StringBuilder();
			{
				sql2.append("select ");
				// Row limiting depends on the dialect: TOP 9 for SQL Server and LIMIT 0,9 for
				// MySQL. On any other database the query adds no limit.
				if(DBShell.isSQLServer())
					sql2.append(" top 9 ");
				sql2.append("	 b.user_avatar_file_name FROM ");
				sql2.append("(");
				sql2.append("	select user_uid,g_id,nickname_ingroup from group_members where g_id='"+gidForSql+"' ");
				sql2.append(") a ");
				// The left join keeps a member row even when no user matches it; the file name
				// column then comes back null.
				sql2.append("left join missu_users b on a.user_uid=b.user_uid ");
				sql2.append("order by b.user_avatar_file_name desc ");
				if(DBShell.isMySQL())
					sql2.append(" limit 0,9 ");
			}
			Vector<Vector<String>> avatarRows = GroupChatProcessor.db.queryData(sql2.toString());

			LoggerFactory.getLog().debug("【生成群聊头像-第1/2步】群组"+gid+"的前9"
					+"个用户查询完成(实取数量："+avatarRows.size()+"人)，此步共耗时："+(System.currentTimeMillis()-startTime)+"毫秒。");

			// An empty result means the group has no member rows, so nothing is drawn and success
			// stays false.
			if(avatarRows.size() > 0)
			{
				List<String> allAvatarFiles = new ArrayList<String>();
				for(Vector<String> avatarRow : avatarRows)
					allAvatarFiles.add(avatarRow.get(0));

				success = getCombinationOfhead(allAvatarFiles, gid);
				if(success)
				{
					// A failed count update is only logged; success stays true because the image was
					// already written.
					try
					{
						// 保存本次拼合所使用的头像数，供下次判断是否需要重新生成群头像
						GroupChatProcessor.db.update("update group_base set avatar_include_cnt="+allAvatarFiles.size()+" where g_id=?", new Object[]{gid}, true);
					}
					catch (Exception e)
					{
						LoggerFactory.getLog().warn(e);
					}
				}
			}
			else
			{
				LoggerFactory.getLog().warn("【生成群聊头像】群组"+gid+"的群员数是0，无需生成群头像！");
			}

		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("【群聊头像】生成群"+gid+"的头像时出错了", e);
		}

		LoggerFactory.getLog().debug("【生成群聊头像-END】群组"+gid+"的头像生成已完成（成功?"+success+"），两步总耗时共："+(System.currentTimeMillis()-startTime)+"毫秒。");

		return success;
	}

	/**
	 * Loads the bundled default avatar once and caches it in the static field. If loading fails,
	 * the field stays null and the next call tries again. The resource name is resolved relative
	 * to this class's package.
	 */
	private static BufferedImage getDefaultGroupMemberAvatar()
	{
		if(defaultGroupMemberAvatar == null)
		{
			try
			{
				defaultGroupMemberAvatar = ImageIO.read(GroupAvatarHelper.class.getResourceAsStream("resource/default_group_member_avatar.png"));
			}
			catch (Exception e)
			{
				LoggerFactory.getLog().warn(e.getMessage(), e);
			}
		}
		return defaultGroupMemberAvatar;
	}

	/**
	 * 拼接所有群成员头像。
	 *
	 * @param fileURLList 群成员头像文件名列表
	 * @param groupAvatarFile 群id（同时用作群头像文件名）
	 * @return 群头像图片是否写入成功
	 * @throws Exception
	 */
	private static boolean getCombinationOfhead(List<String> fileURLList, String groupAvatarFile) throws Exception
	{
		LoggerFactory.getLog().debug("【生成群聊头像-第2/2步】群组"+groupAvatarFile+"的群头像拼合马上开始 ....");

		long startTime = System.currentTimeMillis();

		// 存放所有图片（头像）的集合
		List<BufferedImage> files = new ArrayList<BufferedImage>();

		// 单个头像显示的大小
		int imageSize = ONE_IMAGE_SIZE;// 1
		// Tile size depends on the number of files: 1 file gives 100 px, 2 to 4 give 47 px (two
		// per row), and 5 or more give 29 px (three per row).
		if(fileURLList.size() <= 1)
			imageSize = ONE_IMAGE_SIZE;
		else if(fileURLList.size() > 1 && fileURLList.size() < 5)//>=2 && < 5
			imageSize = TWO_IMAGE_SIZE;
		else //>=5 && <= 9
			imageSize = FIVE_IMAGE_SIZE;

		// 读取所有头像图片并调整成实际显示大小
		for (int i = 0; i < fileURLList.size(); i++)
		{
			String imgUrl = fileURLList.get(i);

			// 优先使用压缩后的头像文件（"th_"前缀），该文件不存在时使用原始头像文件
			String imgUrlYs = null;
			if(!CommonUtils.isStringEmpty(imgUrl, true))
			{
				// Each path is the upload directory plus the file name. The th_ variant is tried
				// first, and the plain name is used when it does not exist on disk. An empty name
				// leaves the path null.
				imgUrlYs = BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()+"th_"+imgUrl;
				String imgUrlOld = BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()+imgUrl;

				if(!new File(imgUrlYs).exists())
					imgUrlYs = imgUrlOld;
			}

			BufferedImage img = resize2(imgUrlYs, imageSize, imageSize, true);
			files.add(img);
		}

		// 建画布
		BufferedImage outImage = new BufferedImage(CANVANS_W, CANVANS_H, BufferedImage.TYPE_INT_RGB);
		// 建画笔
		Graphics2D g = (Graphics2D) outImage.getGraphics();
		// 设置背景色
		g.setBackground(new Color(0xDBDFE1));
		// 通过使用当前绘图表面的背景色进行填充来清除指定的矩形
		g.clearRect(0, 0, CANVANS_W, CANVANS_H);


		// indexOfImg代表第几张图片，从1开始
		for (int indexOfImg = 1; indexOfImg <= files.size(); indexOfImg++)
		{
			// Every layout derives x and y from the 1-based index, so tile n in a full row starts
			// at n*SIDE + (n-1)*imageSize. With nine 29 px tiles, the columns and rows both start
			// at 6, 41 and 76 and end at 105, inside the 112 px canvas.
			switch (files.size())
			{
				// A single 100 px tile drawn at (6, 6) leaves a 6 px border on every side.
				case 1:
				{
					// 只有一张图时，占满整张画布
					g.drawImage(files.get(indexOfImg - 1), SIDE, SIDE, null);
				}
				break;
				case 2:
				{
					// 两张图时画布左右分布
					if (indexOfImg == 1)
					{
						// The two 47 px tiles sit at x 6 and x 59. They are centred vertically at
						// y (112-47)/2 = 32.
						g.drawImage(files.get(indexOfImg - 1), 1* SIDE, (CANVANS_H- imageSize)/2, null);
					} else {
						g.drawImage(files.get(indexOfImg - 1), imageSize + 2* SIDE, (CANVANS_H- imageSize)/2, null);
					}
				}
				break;
				case 3:
				{
					// 三张图时第一张居中上方分布
					if (indexOfImg == 1)
					{
						g.drawImage(files.get(indexOfImg - 1), (CANVANS_W- imageSize)/2, SIDE, null);
					}
					else
					{
						// Tiles 2 and 3 form the lower row at x 6 and x 59, y 59. The first tile
						// sits above them, centred at x 32.
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 1) * SIDE + (indexOfImg - 2) * imageSize,  imageSize + 2* SIDE, null);
					}
				}
				break;
				case 4:
				{
					// 四张图时平均分布
					if (indexOfImg <= 2)
					{
						g.drawImage(files.get(indexOfImg - 1),  indexOfImg * SIDE + (indexOfImg - 1) * imageSize,  SIDE, null);
					}
					else
					{
						// Tiles 3 and 4 form the second row at x 6 and x 59, y 47+12 = 59.
						g.drawImage(files.get(indexOfImg - 1),  (indexOfImg - 2) * SIDE + (indexOfImg - 3) * imageSize,  imageSize + 2* SIDE, null);
					}
				}
				break;
				case 5:
				{
					// 五张图时第一、二张居中平均分布在第一行
					if (indexOfImg <= 2)
					{
						// The top pair is centred as a block 2*29+6 = 64 px wide, which gives x 24
						// and x 59 at y 24. Tiles 3 to 5 fill the second row at x 6, 41 and 76, y
						// 59.
						g.drawImage(files.get(indexOfImg - 1), (CANVANS_W - 2 * imageSize - 1* SIDE)/2
								+ (indexOfImg - 1) * imageSize + (indexOfImg - 1) * SIDE,  (CANVANS_H - 2 * imageSize - 1* SIDE)/2, null);
					}
					else
					{
						g.drawImage(files.get(indexOfImg - 1),  (indexOfImg - 2) * SIDE + (indexOfImg - 3) * imageSize,  (CANVANS_H - 2 * imageSize - 1* SIDE)/2 + imageSize + 1* SIDE, null);
					}
				}
				break;
				case 6:
				{
					// 六张图时平均分布在两行
					if (indexOfImg <= 3)
					{
						// Tiles 1 to 3 sit at x 6, 41 and 76 with y 24, and the next three sit
						// below them at y 59, so both rows are centred vertically.
						g.drawImage(files.get(indexOfImg - 1),  SIDE * indexOfImg + (indexOfImg - 1) * imageSize,  (CANVANS_H - 2 * imageSize - 1* SIDE)/2, null);
					}
					else
					{
						g.drawImage(files.get(indexOfImg - 1),  (indexOfImg - 3) * SIDE + (indexOfImg - 4) * imageSize,  (CANVANS_H - 2 * imageSize - 1* SIDE)/2 + imageSize + 1* SIDE, null);
					}
				}
				break;
				case 7:
				{
					// 七张图时，一张在上方居中，其余平均两行分布
					if (indexOfImg <= 1)
					{
						// The single top tile uses the middle column at x 29+12 = 41, y 6. The
						// other six fill rows at y 41 and y 76.
						g.drawImage(files.get(indexOfImg - 1), imageSize + 2* SIDE, SIDE, null);
					}
					if (indexOfImg <= 4 && indexOfImg > 1)
					{
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 1) * SIDE + (indexOfImg - 2) * imageSize,  imageSize + 2* SIDE, null);
					}
					if (indexOfImg <= 7 && indexOfImg > 4)
					{
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 4) * SIDE + (indexOfImg - 5) * imageSize,  2*imageSize + 3* SIDE, null);
					}

				}
				break;
				case 8:
				{
					// 八张图时分三行，第一行两张居中，其余两行各三张
					if (indexOfImg <= 2)
					{
						// The top pair is centred at x 24 and x 59, y 6. The remaining six fill
						// rows at y 41 and y 76.
						g.drawImage(files.get(indexOfImg - 1), (CANVANS_W - 2 * imageSize - 1* SIDE)/2 + (indexOfImg - 1) * imageSize + (indexOfImg - 1) * SIDE,  SIDE, null);
					}
					if (indexOfImg <= 5 && indexOfImg > 2)
					{
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 2) * SIDE + (indexOfImg - 3) * imageSize,  imageSize + 2* SIDE, null);
					}
					if (indexOfImg <= 8 && indexOfImg > 5)
					{
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 5) * SIDE + (indexOfImg - 6) * imageSize,  2*imageSize + 3* SIDE, null);
					}

				}
				break;
				case 9:
				{
					if (indexOfImg <= 3)
					{
						g.drawImage(files.get(indexOfImg - 1), indexOfImg * SIDE + (indexOfImg - 1) * imageSize,  SIDE, null);
					}
					if (indexOfImg <= 6 && indexOfImg > 3)
					{
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 3) * SIDE + (indexOfImg - 4) * imageSize,  imageSize + 2* SIDE, null);
					}
					if (indexOfImg <= 9 && indexOfImg > 6)
					{
						g.drawImage(files.get(indexOfImg - 1), (indexOfImg - 6) * SIDE + (indexOfImg - 7) * imageSize,  2*imageSize + 3* SIDE, null);
					}
				}
				break;
			}

		}

		//保存图像的绝对路径
		StringBuffer buf = new StringBuffer();
		{
			// The output path is the group avatar directory, then the group id, then .jpg, so
			// every run for the same group targets the same path.
			buf.append(BaseConf.getInstance().getDIR_USER_AVATARGROUP_DIR());
			buf.append(groupAvatarFile);
			buf.append(".jpg");
		}

		File avatarFile = new File(buf.toString());
		if(!avatarFile.exists())
			avatarFile.mkdirs();

		// ImageIO.write returns false when no writer handles the format, and that value becomes
		// this method's result.
		boolean success = ImageIO.write(outImage, "JPG", avatarFile);

		LoggerFactory.getLog().debug("【群聊头像-第2/2步】群组"+groupAvatarFile+"的头像拼合完毕(成功了?"+success+")，此步共耗时："+(System.currentTimeMillis()-startTime)+"毫秒。");

		return success;
	}

	/**
	 * 处理图片
	 *
	 * @param fileUrl 图片路径(本地路径或网络路径)
	 * @param height  处理后的高度
	 * @param width   处理后的宽度
	 * @param drawOnCanvas 是否将图片居中绘制到目标大小的白底画布上
	 * @return 返回BufferedImage(处理后的图片)
	 */
	private static BufferedImage resize2(String fileUrl, int height,  int width, boolean drawOnCanvas)
	{
		try
		{
			BufferedImage bi = null;

			if(!CommonUtils.isStringEmpty(fileUrl, true))
			{
				try
				{
					if (fileUrl.indexOf("http://") == 0)
						bi = ImageIO.read(new URL(fileUrl));
					else
						bi = ImageIO.read(new File(fileUrl));
				}
				catch (Exception e)
				{
					LoggerFactory.getLog().warn(e.getMessage()+"("+fileUrl+")", e);

					bi = null;
				}
			}

			// ImageIO.read also returns null when no reader recognises the data, so such files get
			// the default avatar too.
			if(bi == null)
				bi = getDefaultGroupMemberAvatar();

			// 先直接缩放到目标大小
			Image img = bi.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			// 原始图片的高或宽超过目标大小时，改为按较长的一边等比缩放
			if (bi.getHeight() > height || bi.getWidth() > width)
			{
				double scale;
				// Scaling by the longer side keeps the aspect ratio and fits both sides. For
				// example, a 200x100 image with a 100 px target gets scale 0.5 and becomes 100x50.
				if (bi.getHeight() > bi.getWidth())
				{
					// 高大于宽
					scale = new Integer(height).doubleValue() / bi.getHeight();
				} else {
					// 宽不小于高
					scale = new Integer(width).doubleValue() / bi.getWidth();
				}

				AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(scale, scale), null);
				img = op.filter(bi, null);
			}

			// 处理空白
			if (drawOnCanvas)
			{
				// The returned tile always measures width by height on white. For the 100x50
				// example the widths match, so the image is drawn at y (100-50)/2 = 25.
				BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = canvas.createGraphics();

				g.setColor(Color.white);
				// 白色背景
				g.fillRect(0, 0, width, height);

				// 宽度与目标宽度相等时在垂直方向居中，否则在水平方向居中
				if(width == img.getWidth(null))
				{
					// 这样写会使图片“居中显示”
					g.drawImage(img, 0, (height - img.getHeight(null)) / 2, img.getWidth(null), img.getHeight(null), Color.white, null);
				}
				else
				{
					g.drawImage(img, (width - img.getWidth(null)) / 2, 0, img.getWidth(null), img.getHeight(null), Color.white, null);
				}

				g.dispose();
				img = canvas;
			}
			// With drawOnCanvas true, img is always the canvas built above, so the cast holds.
			return (BufferedImage) img;
		}
		catch (Exception e)
		{
			// Any other failure is logged and null is returned. The caller adds that null to its
			// tile list as it is.
			LoggerFactory.getLog().warn(e.getMessage()+"("+fileUrl+")", e);
		}

		return null;
	}
}
