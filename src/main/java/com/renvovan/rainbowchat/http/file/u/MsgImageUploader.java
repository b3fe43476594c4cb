/*
 * Handles image uploads for chat messages as a subclass of UploaderRoot, supplying its save
 * directory, log tag, and success and failure hooks. On success it checks that the uploaded
 * original exists in that directory. If it does and no thumbnail exists yet, it writes a 200x200
 * JPEG thumbnail beside it with the th_ prefix.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.epc.common.util.se.ImgEqualScaleAndCutHelper;
import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;

import java.io.File;
import java.util.HashMap;

/**
 * HTTP方式的聊天消息中的图片上传处理类。
 */
public class MsgImageUploader extends UploaderRoot
{
    /**
     * HTTP上传的“聊天消息”中的图片的存储目录获取。
     * <p>
     * 原图保存为：{存储目录}/{file_name}，缩略图保存为：{存储目录}/th_{file_name}。
     *
     * @return HTTP上传的“聊天消息-图片”文件的存储目录
     */
    @Override
    protected String getFileSaveDir()
    {
        return BaseConf.getInstance().getDIR_USER_IMAGE_UPLOAD_UNREAD();
    }

    /**
     * 文件上传成功后的处理方法：检查原图是否存在，并在缩略图不存在时生成缩略图。
     *
     * @param params 各参数的HashMap，目前用于文件上传请求的附加参数
     */
    @Override
    protected void onUploadSucess(HashMap<String, Object> params) throws Exception
    {
        // user_uid, file_name and token are read from params by those keys; a value stored under
        // one of them that is not a String throws ClassCastException.
        String user_uid = (String) params.get("user_uid");
        String file_name = (String) params.get("file_name");
        String token = (String) params.get("token");

        LoggerFactory.getLog().debug("[" + this.getDebugTAG() + "] 用户" + user_uid + "的图片消息文件"
                + file_name + "数据上传成功，马上处理其它业务逻辑...(token=" + (token == null ? null : "***") + ")");

        // Both user_uid and file_name are required and a missing one throws, while a missing
        // original file is only logged.
        if (user_uid != null && file_name != null)
        {
            String absSaveDir = this.getFileSaveDir();

            File imgFileHome = new File(absSaveDir + File.separator + file_name);
            // 如果原图存在，则“顺便”在不存在的时候生成一张缩略图
            if (imgFileHome.exists())
            {
                // Example: file_name "a.png" gets the thumbnail "th_a.png"; a thumbnail that
                // already exists is never regenerated, even if the original was replaced.
                File imgThumbFileHome = new File(absSaveDir + File.separator + "th_" + file_name);
                if (!imgThumbFileHome.exists())
                {
                    // 生成200*200的缩略图
                    ImgEqualScaleAndCutHelper.saveImageAsJpg(imgFileHome.getAbsolutePath()
                            , imgThumbFileHome.getAbsolutePath(), 200, 200);
                }
            }
            else
            {
                LoggerFactory.getLog().error("[" + this.getDebugTAG() + "] 用户" + user_uid + "的图片消息文件"
                        + file_name + "为何不存在？(绝对路径=" + imgFileHome.getAbsolutePath() + ")");
            }
        }
        else
        {
            throw new Exception("[" + this.getDebugTAG() + "] 无效的参数：userUid=" + user_uid
                    + ", fileName=" + file_name + ".");
        }
    }

    @Override
    protected void onUploadFailure(final Exception error)
    {
        LoggerFactory.getLog().error("[" + this.getDebugTAG() + "] 处理图片消息上传时出错了，"
                + error.getMessage(), error);
    }

    @Override
    protected String getDebugTAG()
    {
        return "HTTP图片消息";
    }
}
