/*
 * Empty helper class with no members.
 */
package jp.co.syrodex.secondscreen.ui.helper;

public class ActivityHelper
{
}
