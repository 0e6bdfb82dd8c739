/*
 * Resolves Android data binding requests for this app's eight bound layouts. A layout resource id
 * is first turned into a small local number through INTERNAL_LAYOUT_ID_LOOKUP. That number picks
 * the binding class to build, once the root view's tag confirms the expected layout variant. The
 * two nested lookup classes serve the reverse direction: tag string to layout id, and
 * binding-variable index to name. Layouts not known here fall through as null or 0, and the base
 * adapters library's mapper is reported as the one dependency.
 */
package com.velnevel.fishhunter;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velnevel.fishhunter.databinding.ActivityEmailLoginBindingImpl;
import com.velnevel.fishhunter.databinding.ActivityHelpFaqBindingImpl;
import com.velnevel.fishhunter.databinding.ActivityHelpIssueBindingImpl;
import com.velnevel.fishhunter.databinding.ActivityLoginBindingImpl;
import com.velnevel.fishhunter.databinding.ActivitySignUpBindingImpl;
import com.velnevel.fishhunter.databinding.FragmentInAppReviewBindingImpl;
import com.velnevel.fishhunter.databinding.FragmentInAppReviewedBindingImpl;
import com.velnevel.fishhunter.databinding.ViewpagerLoginIntroItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * must stay free to mean that the layout is not handled here.
   */
  private static final int LAYOUT_ACTIVITYEMAILLOGIN = 1;

  private static final int LAYOUT_ACTIVITYHELPFAQ = 2;

  private static final int LAYOUT_ACTIVITYHELPISSUE = 3;

  private static final int LAYOUT_ACTIVITYLOGIN = 4;

  private static final int LAYOUT_ACTIVITYSIGNUP = 5;

  private static final int LAYOUT_FRAGMENTINAPPREVIEW = 6;

  private static final int LAYOUT_FRAGMENTINAPPREVIEWED = 7;

  private static final int LAYOUT_VIEWPAGERLOGININTROITEM = 8;

  /**
   * Maps each R.layout id to its local number, sized for the eight entries put in the static block
   * below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_email_login, LAYOUT_ACTIVITYEMAILLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_help_faq, LAYOUT_ACTIVITYHELPFAQ);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_help_issue, LAYOUT_ACTIVITYHELPISSUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sign_up, LAYOUT_ACTIVITYSIGNUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_in_app_review, LAYOUT_FRAGMENTINAPPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_in_app_reviewed, LAYOUT_FRAGMENTINAPPREVIEWED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.viewpager_login_intro_item, LAYOUT_VIEWPAGERLOGININTROITEM);
  }

  /**
   * Builds the binding for a single-root layout. Example: R.layout.activity_login looks up to 4,
   * the view tag must equal "layout/activity_login_0", and an ActivityLoginBindingImpl wrapping
   * the view is returned. A known layout with no tag throws RuntimeException, a known layout with
   * a different tag throws IllegalArgumentException, and an unknown layout id returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A lookup miss gives 0, so unknown layouts skip straight to the null return.
    if(localizedLayoutId > 0) {
      // Each layout accepts only its own "layout/<name>_0" tag string.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYEMAILLOGIN: {
          if ("layout/activity_email_login_0".equals(tag)) {
            return new ActivityEmailLoginBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_email_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYHELPFAQ: {
          if ("layout/activity_help_faq_0".equals(tag)) {
            return new ActivityHelpFaqBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_help_faq is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYHELPISSUE: {
          if ("layout/activity_help_issue_0".equals(tag)) {
            return new ActivityHelpIssueBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_help_issue is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSIGNUP: {
          if ("layout/activity_sign_up_0".equals(tag)) {
            return new ActivitySignUpBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_sign_up is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTINAPPREVIEW: {
          if ("layout/fragment_in_app_review_0".equals(tag)) {
            return new FragmentInAppReviewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_in_app_review is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTINAPPREVIEWED: {
          if ("layout/fragment_in_app_reviewed_0".equals(tag)) {
            return new FragmentInAppReviewedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_in_app_reviewed is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWPAGERLOGININTROITEM: {
          if ("layout/viewpager_login_intro_item_0".equals(tag)) {
            return new ViewpagerLoginIntroItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for viewpager_login_intro_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Multi-root variant: it rejects a null or empty array and checks the first view's tag for known
   * layouts. No layout here is matched to a multi-root binding, so every path ends in null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check above, for example "layout/activity_help_faq_0" gives
   * R.layout.activity_help_faq. Null or unrecognised tags return 0, so callers can treat 0 as not
   * found.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the binding-variable name for an index, for example 2 gives "email"; SparseArray.get
   * yields null for any index outside 0 to 11.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a one-element list holding the base adapters library's mapper, so the data binding
   * framework can consult that mapper as well.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Kept in its own nested class so the table is built only when convertBrIdToString first touches
   * it, since a Java class initializes on first use.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(12);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "confirmedPassword");
      sKeys.put(2, "email");
      sKeys.put(3, "firstName");
      sKeys.put(4, "issueDescription");
      sKeys.put(5, "lastName");
      sKeys.put(6, "password");
      sKeys.put(7, "selectedIssue");
      sKeys.put(8, "selectedModel");
      sKeys.put(9, "signUpWithEmail");
      sKeys.put(10, "username");
      sKeys.put(11, "viewModel");
    }
  }

  /**
   * Built lazily like InnerBrLookup; its keys must match the tag strings checked in getDataBinder,
   * or getLayoutId and getDataBinder would disagree about a layout.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_email_login_0", com.velnevel.fishhunter.R.layout.activity_email_login);
      sKeys.put("layout/activity_help_faq_0", com.velnevel.fishhunter.R.layout.activity_help_faq);
      sKeys.put("layout/activity_help_issue_0", com.velnevel.fishhunter.R.layout.activity_help_issue);
      sKeys.put("layout/activity_login_0", com.velnevel.fishhunter.R.layout.activity_login);
      sKeys.put("layout/activity_sign_up_0", com.velnevel.fishhunter.R.layout.activity_sign_up);
      sKeys.put("layout/fragment_in_app_review_0", com.velnevel.fishhunter.R.layout.fragment_in_app_review);
      sKeys.put("layout/fragment_in_app_reviewed_0", com.velnevel.fishhunter.R.layout.fragment_in_app_reviewed);
      sKeys.put("layout/viewpager_login_intro_item_0", com.velnevel.fishhunter.R.layout.viewpager_login_intro_item);
    }
  }
}
