package com.renvovan.rainbowchat;

/**
 * 客户端常量的引用（MyApplication._const）；目前客户端的代码尚未用到其中任何常量。
 */
public class Const
{
}
