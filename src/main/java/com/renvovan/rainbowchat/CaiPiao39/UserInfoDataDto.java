/*
 * Profile-card payload carried in GetDataDto.BackData. Gson fills it by matching JSON keys to
 * these field names. Every field is a String, and keys absent from the reply stay null. Login
 * hands back an instance with all fields null when the caller did not ask for the profile.
 */
package com.renvovan.rainbowchat.CaiPiao39;

import java.io.Serializable;

public class UserInfoDataDto implements Serializable {
    public String UserName;
    public String NickName;
    public String UserPhoto;
    public String GroupTitle;
    public String Rank;
    public String Sex;
    public String Award;
    public String LotteryType;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getUserName() {
        return UserName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getNickName() {
        return NickName;
    }

    public void setUserPhoto(String userPhoto) {
        UserPhoto = userPhoto;
    }

    public String getUserPhoto() {
        return UserPhoto;
    }

    public void setGroupTitle(String groupTitle) {
        GroupTitle = groupTitle;
    }

    public String getGroupTitle() {
        return GroupTitle;
    }

    public void setRank(String rank) {
        Rank = rank;
    }

    public String getRank() {
        return Rank;
    }

    public void setSex(String sex) {
        Sex = sex;
    }

    public String getSex() {
        return Sex;
    }

    public void setAward(String award) {
        Award = award;
    }

    public String getAward() {
        return Award;
    }

    public void setLotteryType(String lotteryType) {
        LotteryType = lotteryType;
    }

    public String getLotteryType() {
        return LotteryType;
    }
}
