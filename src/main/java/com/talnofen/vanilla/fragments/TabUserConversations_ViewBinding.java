/*
 * Connects a TabUserConversations instance to the views of an inflated layout. The constructor
 * looks up ten views by resource id and stores them in the target's fields, and unbind later sets
 * those fields back to null. The constructor must run against the inflated root before the
 * fragment reads any of these fields. unbind may run only once, because a second call finds no
 * target and throws.
 */
package com.talnofen.vanilla.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class TabUserConversations_ViewBinding implements Unbinder {
    /**
     * Holds the bound fragment from construction until unbind; null means the bindings have
     * already been cleared.
     */
    private TabUserConversations target;

    @UiThread
    public TabUserConversations_ViewBinding(TabUserConversations target, View source) {
        this.target = target;

        // Each lookup throws with the quoted field name in its message when the id is missing from
        // source or the view has a different type, so a layout mismatch shows up at bind time.
        target.noConversationsTextView = Utils.findRequiredViewAsType(source, R.id.noConversationsTextView, "field 'noConversationsTextView'", TextView.class);
        target.noConversationResultTextView = Utils.findRequiredViewAsType(source, R.id.noConversationResultTextView, "field 'noConversationResultTextView'", TextView.class);
        target.userConversationsSearchEditText = Utils.findRequiredViewAsType(source, R.id.userConversationsSearchEditText, "field 'userConversationsSearchEditText'", EditText.class);
        target.conversationsSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.conversationsSwipeRefreshLayout, "field 'conversationsSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.lookForNewPeopleButton = Utils.findRequiredViewAsType(source, R.id.lookForNewPeopleButton, "field 'lookForNewPeopleButton'", Button.class);
        // The resource id and the field name differ here: the view with id
        // userConversationsRecyclerView fills conversationsRecyclerView.
        target.conversationsRecyclerView = Utils.findRequiredViewAsType(source, R.id.userConversationsRecyclerView, "field 'conversationsRecyclerView'", RecyclerView.class);
        target.stopSearchingButton = Utils.findRequiredViewAsType(source, R.id.stopSearchingButton, "field 'stopSearchingButton'", ImageView.class);
        target.searchImageView = Utils.findRequiredViewAsType(source, R.id.searchImageView, "field 'searchImageView'", ImageView.class);
        target.matchesRecyclerView = Utils.findRequiredViewAsType(source, R.id.matchesRecyclerView, "field 'matchesRecyclerView'", RecyclerView.class);
        target.userConversationsStatusTextView = Utils.findRequiredViewAsType(source, R.id.userConversationsStatusTextView, "field 'userConversationsStatusTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is copied to a local and the field is nulled before clearing, so any repeated
        // call hits the null check and throws.
        TabUserConversations target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Setting every field to null drops the fragment's references to views of a layout that is
        // being discarded.
        target.noConversationsTextView = null;
        target.noConversationResultTextView = null;
        target.userConversationsSearchEditText = null;
        target.conversationsSwipeRefreshLayout = null;
        target.lookForNewPeopleButton = null;
        target.conversationsRecyclerView = null;
        target.stopSearchingButton = null;
        target.searchImageView = null;
        target.matchesRecyclerView = null;
        target.userConversationsStatusTextView = null;
    }
}
