/*
 * Adds nothing to BaseFragment. AboutUsFragment and BaseHomeFragment extend it.
 */
package com.garnelor.breakdownservice.fragment;

public class BaseMenuFragment extends BaseFragment {
}
