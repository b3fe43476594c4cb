/*
 * Downloads an avatar image from a remote image host into the local avatar upload directory with a
 * 120x120 thumbnail, and logs a user into a remote web portal through a chain of form POSTs. Login
 * fetches init data to get session cookies, including IVK. It then posts a salted password hash
 * and, if asked, posts again with the login cookies to read the user's profile card. Results come
 * back as GetDataDto, whose Code stays -1 unless the portal reports success. The fields hold only
 * constant URLs and keys, so calls share no mutable state.
 */
package com.renvovan.rainbowchat.CaiPiao39;

import com.eva.epc.common.util.se.ImgEqualScaleAndCutHelper;
import com.eva.framework.dto.HttpCommonRes;
import com.eva.framework.dto.HttpHeader;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.utils.HttpRestHelper;
import com.eva.framework.utils.LoggerFactory;
import com.eva.framework.utils.MD5Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.BaseConf;
import com.renvovan.rainbowchat.ClientAPKVersionChecker;
import com.renvovan.rainbowchat.CommonRes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class CaiPiao39Helper {
    private final String Login39Permission = "39_Login";
    private final String SAFE_STRING = "CDCA";
    private final String LoginReferer39 = "http://www.portal.example/login";
    private final String AjaxUrl39 = "http://www.portal.example/tools/ssc_ajax.ashx";
    private final String CookieUrl = "?A=GetInitData";
    private final String LoginUrl = "?A=Login";
    private final String UserInfoUrl = "?A=GetCard&U=%s";
    private final String ImgUrl = "http://images.avatar-cdn.example/system/common/headimg/";

    public CaiPiao39Helper(){}

    /**
     * Appending "_" and taking the parent makes a directory given with a trailing separator
     * resolve to itself. The separator added to basePath stops a sibling such as "/data/avatarX"
     * from matching by prefix. For example, dir "/data/avatar/" gives basePath "/data/avatar/", so
     * "/data/avatar/../x.jpg" becomes "/data/x.jpg" and the check returns false.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        File base = new File(dir + "_").getCanonicalFile().getParentFile();
        String basePath = base.getPath();
        if(!basePath.endsWith(File.separator)){
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    /***
     * 下载头像图片，保存原图及缩略图
     * @param loginName
     * @param imgName
     * @return 保存的文件名，出错时为null
     * @throws Exception
     */
    public String SavaImg(String loginName, String imgName) throws Exception{
        HttpURLConnection httpConn = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        try{
            // imgName is appended to the base image URL as given, without encoding.
            URL url = new URL(ImgUrl+imgName);
            httpConn = (HttpURLConnection)url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(30000);

            is = httpConn.getInputStream();
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // The whole response body is buffered in memory before anything touches the disk,
            // because the file name depends on its hash.
            while((len = is.read(buffer)) !=-1){
                bos.write(buffer, 0, len);
            }
            // The name is the login name plus the lowercase hex MD5 of the bytes, for example
            // "alice_<32 hex chars>.jpg". Identical image content for the same user always maps to
            // the same file, which is overwritten.
            String md5 = DigestUtils.md5Hex(bos.toByteArray()).toLowerCase();
            String fileName = loginName+"_"+md5+".jpg";
            is.close();

            String avatarDir = BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD();
            // Both the original and the "th_" thumbnail path are checked before anything is
            // written, since loginName comes from the caller and goes into the file name.
            if(!isInsideDir(avatarDir, new File(avatarDir+fileName))
                    || !isInsideDir(avatarDir, new File(avatarDir+"th_"+fileName))){
                throw new IOException("Invalid avatar file name: "+fileName);
            }

            byte[] imageData = bos.toByteArray();
            File file = new File(BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()+fileName);
            // Opening the stream creates the file or truncates an existing one.
            FileOutputStream fos = new FileOutputStream(file);
            String filePathName=BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()+fileName;
            String filePathThName=BaseConf.getInstance().getDIR_USER_AVATAR_UPLOAD()+"th_"+fileName;

            try {
                fos.write(imageData);
            } finally {
                fos.close();
            }

            // The thumbnail is built from the saved original, so it must run after the inner
            // finally has closed the output stream.
            ImgEqualScaleAndCutHelper.saveImageAsJpg(filePathName,filePathThName,120,120);

            return fileName;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            if(httpConn != null){
                httpConn.disconnect();
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /***
     * 登录，并按需获取用户基础数据
     * @param loginInfo
     * @param getUserInfo
     * @return
     * @throws Exception
     */
    public GetDataDto<UserInfoDataDto> Login(LoginInfo2 loginInfo, Boolean getUserInfo) throws Exception{
        try {
            // back is the failure result. It is returned as-is, with Code -1, whenever any step
            // short of a parsed profile card fails.
            GetDataDto<UserInfoDataDto> back=new GetDataDto<UserInfoDataDto>();

            ClientAPKVersionChecker checker=new ClientAPKVersionChecker(AjaxUrl39);
            // The config value is appended as the S parameter to all three portal URLs.
            String code = checker.getCurrentConfig("Login_Check_Code");
            back.setCode(-1);

            String cookieUrl = AjaxUrl39 + CookieUrl +"&S="+code;
            String loginUrl = AjaxUrl39 + LoginUrl +"&S="+code;
            // The login name is URL-encoded into the U placeholder of the profile-card URL.
            String userInfoUrl = String.format(AjaxUrl39 + UserInfoUrl +"&S="+code, URLEncoder.encode(loginInfo.getLoginName(), "UTF-8"));

            String passwordMD5 = MD5Helper.GetMD5_32(loginInfo.getLoginPsw()).toLowerCase();
            // passwordHash = MD5(loginName + MD5(password)), both in lowercase hex, so the plain
            // password is never posted.
            String passwordHash = MD5Helper.GetMD5_32(loginInfo.getLoginName()+passwordMD5).toLowerCase();
            String userName = loginInfo.getLoginName();

            HttpRestHelper httpRest=new HttpRestHelper();

            HttpHeader header=new HttpHeader();
            header.setDomain("www.portal.example");
            header.setReferer(LoginReferer39);
            header.setContentType("application/x-www-form-urlencoded");

            String param = "Action=GetInitData&Requirement=%s&CacheData=%s&SourceName=PC";
            String requirement = "[\"CloudUrl\",\"UserUnread\"]";
            String cacheData = "{\"AbstractType\":\"14ec\",\"FooterConfig\":\"ed87\",\"SiteConfig\":\"dca2\",\"HallBanner\":\"8c9c\",\"BannerList\":\"488f\",\"ActivityConfig\":\"ab1c\",\"DefaultPhotoList\":\"4cba\",\"RewardData\":\"7960\",\"GradeList\":\"8f82\",\"LotteryList\":\"bd67\",\"LotteryHot\":\"3064\",\"LotteryConfig\":\"eaf4\",\"SysActivity\":\"a82f\"}";
            param = String.format(param,requirement,cacheData);

            // This first POST exists only to obtain session cookies. Its cookies are attached to
            // the header and reused by the login POST.
            HttpCommonRes cookieRes = httpRest.Post(cookieUrl, header, param);
            LoggerFactory.getLog().debug("登录获取cookie:"+cookieRes.getResult());
            if(cookieRes.getStatu()){
                header.setCookieList(cookieRes.getCookieList());
                Map cookieList = cookieRes.getCookieList();

                String ivStr = (String) cookieList.get("IVK");
                // IVK comes from this session's cookies, so the posted hash changes with every
                // login attempt even for the same password.
                String passwordHashIV = MD5Helper.GetMD5_32(passwordHash+ivStr).toLowerCase();

                param = "Action=Login&UserName=%s&Password=%s&Type=Hash&SourceName=PC";
                param = String.format(param,URLEncoder.encode(userName, "UTF-8"),passwordHashIV);//密码的hashIV=MD5(密码的hash+IVK)

                HttpCommonRes loginRes = httpRest.Post(loginUrl,header,param);
                LoggerFactory.getLog().debug("登录获取验证:"+loginRes.getResult());

                Gson gson = new Gson();
                Type dtoType =new TypeToken<GetDataDto<Integer>>(){}.getType();
                // The login reply is read as a GetDataDto with an Integer payload. Only its Code
                // is used, and 1 means success.
                GetDataDto<Integer> resultDto = gson.fromJson(loginRes.getResult(), dtoType);

                if(loginRes.getStatu() && resultDto.getCode()==1){
                    // getUserInfo is a Boolean that is unboxed here, so a null argument throws,
                    // and the exception is rethrown by the outer catch.
                    if(!getUserInfo){
                        // When the profile is not wanted, success is reported as Code 1 with an
                        // empty UserInfoDataDto.
                        back.setCode(1);
                        back.setBackData(new UserInfoDataDto());
                        return back;
                    }

                    // The login response's cookies replace the init cookies, which carries the
                    // logged-in session into the profile request.
                    header.setCookieList(loginRes.getCookieList());
                    param = "Action=GetCard&UserId=0&SourceName=PC";
                    HttpCommonRes userInfoRes = httpRest.Post(userInfoUrl, header, param);
                    LoggerFactory.getLog().debug("登录获取基础数据:"+userInfoRes.getResult());

                    if(userInfoRes.getStatu()){
                        Type userInfoDtoType =new TypeToken<GetDataDto<UserInfoDataDto>>(){}.getType();
                        // The portal's own envelope is returned, so Code here is whatever the
                        // portal sent, not the local -1 default.
                        return gson.fromJson(userInfoRes.getResult(), userInfoDtoType);
                    }
                }
            }
            return back;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * 测试通用登录接口是否有效
     * @param loginInfo
     * @return
     * @throws Exception
     */
    public Boolean LoginTest(LoginInfo2 loginInfo) throws Exception{
        //初始化header
        HttpHeader header=new HttpHeader();
        HttpRestHelper httpRest=new HttpRestHelper();
        Map<String, String> headerList = new HashMap<String, String>();
        // A fresh random token is used per call. The SAFE_STRING header carries MD5(SAFE_STRING +
        // MD5(Login39Permission + MD5(token))), each stage in lowercase hex.
        String token = UUID.randomUUID().toString();
        headerList.put("api", Login39Permission);
        headerList.put("token", token);
        headerList.put(SAFE_STRING,  MD5Helper.GetMD5_32(SAFE_STRING+  MD5Helper.GetMD5_32(Login39Permission+  MD5Helper.GetMD5_32(token).toLowerCase()).toLowerCase()).toLowerCase());
        header.setHeaderList(headerList);

        HttpCommonRes res = httpRest.Get(String.format(AjaxUrl39 + LoginUrl,loginInfo.getLoginName(),loginInfo.getLoginPsw()), header,null);
        if(res.getStatu()){
            Gson gson = new Gson();
            CommonRes commonRes = gson.fromJson(res.getResult(), CommonRes.class);
            // Returns true only when the reply parses with the success flag set and code 0. Any
            // HTTP failure yields false.
            if(commonRes.getSuccess() && commonRes.getCode() == 0){
                return true;
            }
        }
        return false;
    }

}
