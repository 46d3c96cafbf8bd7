/*
 * Builds a text promotion from a campaign's JSON "body" and "title" and shows it as a dialog
 * fragment. show lets startShow fill a Bundle, then adds the title, body and inherited button
 * labels under "alert_" keys before handing the Bundle to TextAlertFragment. The fragment reads
 * those keys in setArguments and again from saved state on recreation. Its inherited branded flag
 * picks the path: a custom layout in onCreateView, or a plain AlertDialog in onCreateDialog. In
 * both paths the positive button calls positiveClicked and the negative button cancels the dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TextCreative extends Creative {
  public static final String TAG = "[NN]TextCreative";

  public final String body;
  public final String title;

  public TextCreative(Campaign c, JSONObject data) throws JSONException {
    super(Type.TEXT, c, data);

    // getString throws JSONException when a key is missing, so a creative without "body" or
    // "title" is never constructed.
    body = data.getString("body");
    title = data.getString("title");
  }

  @Override
  public void show(Activity activity) {
    Bundle data = new Bundle();
    super.startShow(activity, data);
    data.putString("alert_title", title);
    data.putString("alert_body", body);
    data.putString("alert_positive_text", positiveText);
    data.putString("alert_negative_text", negativeText);

    TextAlertFragment alert = new TextAlertFragment();
    alert.setArguments(data);
    // The tag names this fragment in the activity's FragmentManager.
    alert.show(activity.getFragmentManager(), "noodlenews_textalert");
  }

  @Override
  public boolean isReady() {
    // Text needs nothing downloaded before it can be shown.
    return true;
  }

  public static class TextAlertFragment extends CreativeFragment {
    String title;
    String body;

    @Override
    protected void parseBundle(Bundle data) {
      super.parseBundle(data);

      // Guards the case where setArguments is given a null Bundle.
      if(data != null) {
        title = data.getString("alert_title");
        body = data.getString("alert_body");
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Saved state, when present, replaces the values parsed earlier from the arguments.
      if(savedInstanceState != null)
        parseBundle(savedInstanceState);

      if(branded) {
        View view = inflater.inflate(R.layout.news_text_alert_branded, null);

        TextView tv = (TextView) view.findViewById(R.id.textcreative_body);
        tv.setText(body);
        tv = (TextView) view.findViewById(R.id.textcreative_title);
        tv.setText(title.toUpperCase());

        Button button = (Button) view.findViewById(R.id.textcreative_positive_button);
        // A null label removes the button from the layout, and GONE takes away its space too.
        if(positiveText == null) {
          button.setEnabled(false);
          button.setVisibility(View.GONE);
        } else {
          button.setText(positiveText);
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              positiveClicked();
            }
          });
        }

        button = (Button) view.findViewById(R.id.textcreative_negative_button);
        if(negativeText == null) {
          button.setEnabled(false);
          button.setVisibility(View.GONE);
        } else {
          button.setText(negativeText);
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The dialog is cancelled, not just dismissed, so its cancel handling runs.
              getDialog().cancel();
            }
          });
        }

        return view;
      }

      // When not branded, the superclass builds the view, and onCreateDialog supplies the
      // AlertDialog.
      return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      // A branded alert uses the superclass dialog, whose content comes from onCreateView above.
      if(branded)
        return super.onCreateDialog(savedInstanceState);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(title.toUpperCase());
      builder.setMessage(body);

      builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          positiveClicked();
        }
      });

      if(negativeText != null)
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            getDialog().cancel();
          }
        });

      Dialog alert = builder.create();
      // The dialog shows no separate window title and leaves the screen behind it undimmed.
      alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
      alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      return alert;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      // These keys match the ones parseBundle reads, so onCreateView gets the same text back after
      // recreation.
      outState.putString("alert_title", title);
      outState.putString("alert_body", body);
      super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
      // The fields are set as soon as the arguments arrive, before either creation path reads
      // them.
      parseBundle(args);
      super.setArguments(args);
    }
}
}
