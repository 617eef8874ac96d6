/*
 * Routes a PreferenceActivity's action bar, menu inflater, content view and lifecycle callbacks
 * through an AppCompatDelegate, so that subclasses get a support action bar on a plain preference
 * screen. The delegate is created lazily on first use and is then shared by every override. Each
 * lifecycle override forwards to the delegate, and onCreate needs the delegate set up before the
 * framework's own creation step.
 */
package de.caltalin.smstalk.Activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The view factory must be installed before super.onCreate inflates any views, so that the
    // delegate can supply its own widget versions during inflation.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  public ActionBar getSupportActionBar()
  {
    return getDelegate().getSupportActionBar();
  }

  @Override
  public MenuInflater getMenuInflater()
  {
    return getDelegate().getMenuInflater();
  }

  @Override
  public void setContentView(int layoutResID)
  {
    getDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view)
  {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    getDelegate().setContentView(view, params);
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params)
  {
    getDelegate().addContentView(view, params);
  }

  @Override
  protected void onPostResume()
  {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
    getDelegate().setTitle(title);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  /**
   * Created by getDelegate on first access and reused for the activity's lifetime.
   */
  private AppCompatDelegate delegate;

  private AppCompatDelegate getDelegate()
  {
    if (delegate == null)
    {
      // Passing null means the delegate gets no callback from this activity.
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }
}
