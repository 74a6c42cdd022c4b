/*
 * Empty class with no fields or methods.
 */
package cn.xiaoneng.c.util;

public class SessionStore {

}
