package com.lanteria.material.utils;

/**
 * The object the sign-in page sees as window.java. The page's scripts report to Java through
 * window.javaAuth (AuthBridge) and call nothing on this one.
 */
public class JavaBridge {

}
