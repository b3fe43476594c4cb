/*
 * An empty main method, so running it does nothing.
 */
package com.renvovan.rainbowchat;

public class test {
    public static void main(String[] args) {
    }
}
