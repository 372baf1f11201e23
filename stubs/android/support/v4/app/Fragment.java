package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under its obfuscated member names: an
 * android.app.Fragment whose callbacks reach the app's overrides (a, c(Bundle), i, j, k, l, p...)
 * and whose helpers hand on to the framework methods.
 */
public class Fragment extends android.app.Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    /** onCreate. */
    public void c(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    /** onViewCreated. */
    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        f(savedInstanceState);
    }

    /** onActivityCreated. */
    public void f(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        e(outState);
    }

    /** onSaveInstanceState. */
    public void e(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        i();
    }

    /** onStart. */
    public void i() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        j();
    }

    /** onResume. */
    public void j() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        k();
    }

    /** onPause. */
    public void k() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        l();
    }

    /** onStop. */
    public void l() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        p();
    }

    /** onDestroy. */
    public void p() {
        super.onDestroy();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    /** onCreateOptionsMenu. */
    public void a(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    /** onOptionsItemSelected. */
    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** getContext. */
    public Context b() {
        return getContext();
    }

    /** getActivity. */
    public u c() {
        return (u) getActivity();
    }

    /** getText. */
    public CharSequence a(int resId) {
        return getText(resId);
    }

    /** getString. */
    public String b(int resId) {
        return getString(resId);
    }

    /** startActivity. */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** setRetainInstance. */
    public void b(boolean retain) {
        setRetainInstance(retain);
    }

    /** setHasOptionsMenu. */
    public void c(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }
}
