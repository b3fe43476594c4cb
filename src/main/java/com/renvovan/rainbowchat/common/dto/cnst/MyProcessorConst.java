/*
 * Declares the app's own processor ids as int constants on top of those inherited from
 * SysProcessorConst. The values 1008 to 1016 run in sequence, and each one tags which handler a
 * request is meant for.
 */
package com.renvovan.rainbowchat.common.dto.cnst;

import com.eva.framework.dto.SysProcessorConst;

/**
 * 你的APP特有的业务处理器常量定义接口
 *
 */
public interface MyProcessorConst extends SysProcessorConst {

    /** 业务处理器ID，作为IMess请求第一个参数，标识这一个请求来自于哪个本地处理器 */
    public final int PROCESSOR_LOGIC = 1008;
    
    /** 业务处理器ID，登录及检查更新的处理器id定义 */
    public final int PROCESSOR_LOGIN$CHECKUPDATE_4A = 1009;
    
    /** 业务处理器ID，检查更新的处理器id定义 */
    public final int PROCESSOR_CHECK_UPDATE_4A = 1010;
    
    /** 业务处理器ID，上传二进制文件的处理器id定义 */
    public final int PROCESSOR_UPLOAD_BINARY = 1011;

    /** 业务处理器定义，礼物 */
    public final int PROCESSOR_GIFT = 1012;
    
    /** 业务处理器ID，登录的处理器id定义 */
    public final int PROCESSOR_LOGIN_4ALL = 1013;
    
    /** 业务处理器ID，管理的处理器id定义 */
    public final int PROCESSOR_ADMIN = 1014;
    
    /** 业务处理器ID，文件的处理器id定义 */
    public final int PROCESSOR_FILE = 1015;
    /** 群组聊天处理器 */
    public final int PROCESSOR_GROUP_CHAT = 1016;
    
    /**
     * Stands apart at 2010, outside the 1008–1016 run, so new ids can follow 1016 without clashing
     * with it.
     */
    public final int PROCESSOR_Config_Forget = 2010;
    
    
}
