/*
 * Runs the main screen: a three-page ViewPager (home, a friends page, share) kept in step with a
 * ScrollbarFragment tab bar. onCreate creates the four fragments once, and buildFragmentList
 * chooses signedInFragment or lonelyUserFragment for page 1 depending on
 * ContactsManager.hasFriends. Each onResume reloads contacts if they changed, then calls
 * refreshPager, which swaps that page when the answer has flipped. Back goes to the home tab first
 * and only from there to the launcher. Static methods that take an instance let other code set
 * flags and the current tab, log tab entries and trigger refreshFragments.
 */
package com.telnono.frontend.gui.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.InputMethodManager;

import com.telnono.R;
import com.telnono.frontend.gui.fragments.ScrollbarFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.ContactsManager;
import unnamed.InviteFragment;
import unnamed.LonelyUserFragment;
import unnamed.MainFragmentAdapter;
import unnamed.ScrollbarPageListener;
import unnamed.SignedInFragment;
import unnamed.SpeakerFragment;
import unnamed.Tab;
import unnamed.TabSelectionListener;

public class TelnoNoActivity extends FragmentActivity implements TabSelectionListener {
    private ViewPager viewPager;
    private MainFragmentAdapter pagerAdapter;
    public ScrollbarFragment scrollbarFragment;
    SpeakerFragment homeFragment;
    SignedInFragment signedInFragment;
    LonelyUserFragment lonelyUserFragment;
    InviteFragment shareFragment;
    private boolean reloadOnResume = false;
    private boolean reloadShareOnResume = false;
    private boolean useLonelyUserFragment = false;
    /**
     * Being static, the last seen orientation outlives this instance and is shared by every
     * TelnoNoActivity, so a recreated activity compares against the value an earlier one recorded.
     */
    private static int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Page index written through setCurrentTab; refreshFragments reads it to choose which
     * fragments to reset, and its default 0 resets both.
     */
    private int currentTab = 0;

    public static void setReloadOnResume(TelnoNoActivity instance, boolean enabled) {
        instance.reloadOnResume = enabled;
    }

    public static boolean isReloadOnResume(final TelnoNoActivity instance) {
        return instance.reloadOnResume;
    }

    public static void setReloadShareOnResume(final TelnoNoActivity instance, boolean enabled) {
        instance.reloadShareOnResume = enabled;
    }

    public static boolean isReloadShareOnResume(final TelnoNoActivity instance) {
        return instance.reloadShareOnResume;
    }

    public static void setCurrentTab(final TelnoNoActivity instance, int position) {
        instance.currentTab = position;
    }

    /**
     * The order of the list fixes the page indexes. The flag records which friends variant was
     * added: false means signedInFragment, true means lonelyUserFragment.
     */
    private List buildFragmentList() {
        List fragments = new ArrayList();
        fragments.add(homeFragment);

        // Pick which fragment the friends tab shows.
        if (ContactsManager.hasFriends(this)) {
            useLonelyUserFragment = false;
            fragments.add(signedInFragment);
        } else {
            useLonelyUserFragment = true;
            fragments.add(lonelyUserFragment);
        }
        fragments.add(shareFragment);
        return fragments;
    }

    private void refreshPager() {
        // Rebuild the pager when the friends tab needs the other fragment.
        if (viewPager == null || pagerAdapter == null) {
            return; // haven't been initialized yet
        }

        // True exactly when the recorded choice disagrees with the current friends state, e.g.
        // lonelyUserFragment was added (flag true) and the user now has friends, so page 1 must
        // become signedInFragment.
        if ((useLonelyUserFragment && ContactsManager.hasFriends(this)) || (!useLonelyUserFragment && !ContactsManager.hasFriends(this))) {
            // The index is saved before setAdapter and restored afterwards, so the user stays on
            // the same page after the rebuild.
            int currentPage = viewPager.getCurrentItem();
            // buildFragmentList also rewrites useLonelyUserFragment, so the next refreshPager
            // compares against the new choice.
            pagerAdapter.setFragments(buildFragmentList());
            viewPager.setAdapter(pagerAdapter);
            viewPager.invalidate();
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnono_main);
        bindScrollbarFragment();

        // Created before buildFragmentList because that method adds these fields; calling it
        // earlier would put nulls in the list.
        homeFragment = new SpeakerFragment();
        signedInFragment = new SignedInFragment();
        lonelyUserFragment = new LonelyUserFragment();
        shareFragment = new InviteFragment();

        List fragments = buildFragmentList();
        pagerAdapter = new MainFragmentAdapter(this, getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) findViewById(R.id.coreFragmentContainer);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ScrollbarPageListener(this));
        // The page index is mapped to its Tab through indexToTab so the scrollbar highlights the
        // page the pager opened on.
        int defaultPosition = viewPager.getCurrentItem();
        viewPager.setCurrentItem(defaultPosition);
        scrollbarFragment.selectTab((Tab) ScrollbarFragment.indexToTab.get(Integer.valueOf(defaultPosition)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both reloads run whenever the flag is set, even while lonelyUserFragment holds page 1;
        // the flag is then cleared so the next resume does not reload again.
        if (ContactsManager.isContactsUpdated(this)) {
            signedInFragment.reloadContacts(this);
            shareFragment.reloadContacts(this);
            ContactsManager.setContactsUpdated(this, false);
        }
        // Runs on every resume; since onCreate has already built the pager, the null guard only
        // matters if this is reached before that.
        refreshPager();
    }

    @Override
    public void onBackPressed() {
        int position = viewPager.getCurrentItem();

        if (position != 0) {
            // If we aren't on the first screen, navigate back to the
            // home tab instead of minimizing.
            scrollbarFragment.selectTab(Tab.HOME);
            viewPager.setCurrentItem(0, true);
            // Hides the keyboard and resets fragment views according to the last recorded
            // currentTab.
            refreshFragments();
        } else {
            // On the first screen, go to the launcher's home screen.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // This activity is not finished, so its task stays in the background behind the
            // launcher.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The pager's window token identifies this window; flag 0 hides the keyboard without
        // conditions.
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
    }

    @Override
    public void onTabSelected(Tab tab) {
        scrollToFragment(tab, false);
    }

    /**
     * tabToIndex maps a Tab to its page index. The pager moves, always animated, only when the
     * target differs from the current page.
     */
    public void scrollToFragment(Tab tab, boolean smooth) {
        // The Integer looked up in tabToIndex is unboxed twice; the animated move runs only when
        // the target index differs from the current page.
        if (viewPager.getCurrentItem() != ((Integer) ScrollbarFragment.tabToIndex.get(tab)).intValue()) {
            viewPager.setCurrentItem(((Integer) ScrollbarFragment.tabToIndex.get(tab)).intValue(), true);
        }
    }

    private void bindScrollbarFragment() {
        // Looks the fragment up only while the public field is still null, so a reference set
        // elsewhere is kept.
        if (scrollbarFragment == null) {
            scrollbarFragment = (ScrollbarFragment) getFragmentManager().findFragmentById(R.id.scrollbarFragment);
        }
    }

    public static void trackFragmentEntered(TelnoNoActivity instance, Tab tab) {
        instance.logFragmentEnter(tab);
    }

    private void logFragmentEnter(Tab tab) {
        // A Tab value other than these three falls through and logs nothing.
        switch (tab) {
            case HOME:
                Analytics.trackEvent("MAIN_ENTER_HOME_FRAGMENT");
                break;
            case FRIENDS:
                Analytics.trackEvent("MAIN_ENTER_FRIENDS_FRAGMENT");
                break;
            case SHARE:
                Analytics.trackEvent("MAIN_ENTER_SHARE_FRAGMENT");
                break;
        }
    }

    public static void refreshFragmentsOf(TelnoNoActivity instance) {
        instance.refreshFragments();
    }

    private void refreshFragments() {
        hideKeyboard();

        // The fragment for the tab in view is left alone: tab 2 (share) resets only
        // signedInFragment, tab 1 resets only shareFragment, and any other value, including 0,
        // resets both.
        if (currentTab == 2) {
            signedInFragment.resetView();
        } else if (currentTab == 1) {
            shareFragment.resetView();
        } else {
            signedInFragment.resetView();
            shareFragment.resetView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Because lastOrientation is static, only the first configuration change in the process is
        // recorded without a refresh.
        if (lastOrientation == Configuration.ORIENTATION_UNDEFINED) {
            // This is the first time, defer refresh.
            lastOrientation = newConfig.orientation;
        } else if (newConfig.orientation != lastOrientation) {
            refreshFragments();
            lastOrientation = newConfig.orientation;
        }
    }
}
