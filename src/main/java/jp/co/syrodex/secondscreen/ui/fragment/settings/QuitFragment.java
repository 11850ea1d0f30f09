/*
 * Settings fragment with no behaviour beyond what BaseFragment provides.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

public class QuitFragment extends BaseFragment {
}
