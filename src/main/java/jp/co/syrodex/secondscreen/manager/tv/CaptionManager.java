/*
 * Declares an empty public class with no fields, methods or state.
 */
package jp.co.syrodex.secondscreen.manager.tv;

public class CaptionManager {}
