/*
 * Handles voice-message uploads for chat as a subclass of UploaderRoot, giving it the voice save
 * directory, a log tag, and success and failure hooks. The success hook only checks that the named
 * file now exists in that directory and logs an error if it does not; nothing else is done with
 * the file.
 */
package com.renvovan.rainbowchat.http.file.u;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.BaseConf;

import java.io.File;
import java.util.HashMap;

/**
 * HTTP方式的聊天消息中的语音留言上传处理类。
 */
public class MsgVoiceUploader extends UploaderRoot
{
    /**
     * HTTP上传的“聊天消息”中的“语音留言”的存储目录获取。
     *
     * @return HTTP上传的“聊天消息-语音留言”文件的存储目录
     */
    @Override
    protected String getFileSaveDir()
    {
        return BaseConf.getInstance().getDIR_USER_VOICE_UPLOAD_UNREAD();
    }

    /**
     * 文件上传成功后的处理方法：检查上传的语音留言文件是否存在。
     *
     * @param params 各参数的HashMap，目前用于文件上传请求的附加参数
     */
    @Override
    protected void onUploadSucess(HashMap<String, Object> params) throws Exception
    {
        String user_uid = (String) params.get("user_uid");
        String file_name = (String) params.get("file_name");
        String token = (String) params.get("token");

        LoggerFactory.getLog().debug("[" + this.getDebugTAG() + "] 用户" + user_uid + "的语音留言消息文件"
                + file_name + "数据上传成功，马上处理其它业务逻辑...(token=" + (token == null ? null : "***") + ")");

        // user_uid and file_name are both required; if either is missing, an exception is thrown
        // and the existence check is skipped.
        if (user_uid != null && file_name != null)
        {
            String absSaveDir = this.getFileSaveDir();

            // The path is the configured directory, a separator, then file_name exactly as
            // received.
            File voiceFile = new File(absSaveDir + File.separator + file_name);
            if (!voiceFile.exists())
            {
                LoggerFactory.getLog().error("[" + this.getDebugTAG() + "] 用户" + user_uid + "的语音留言消息文件" + file_name + "为何不存在？(绝对路径=" + voiceFile.getAbsolutePath() + ")");
            }
        }
        else
        {
            throw new Exception("[" + this.getDebugTAG() + "] 无效的参数：userUid=" + user_uid + ", fileName=" + file_name + ".");
        }
    }

    @Override
    protected void onUploadFailure(final Exception error)
    {
        LoggerFactory.getLog().error("[" + this.getDebugTAG() + "] 处理语音留言消息上传时出错了，" + error.getMessage(), error);
    }

    @Override
    protected String getDebugTAG()
    {
        return "HTTP语音上传";
    }
}
