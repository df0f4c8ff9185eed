/*
 * Shows a borderless dialog with a title, a list of strings that can be clicked and an optional
 * button. The constructor binds the list to the given strings through an ArrayAdapter using the
 * custom_listview_item row layout. Callers then attach an item click listener and, if they need
 * one, a button before showing it.
 */
package com.syderia.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.R;

import java.util.List;

public class CustomListViewDialog extends Dialog {
    private ListView _listView;
    private Button _button;

    public CustomListViewDialog(Context context, String title, List<String> listItems) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_listview_dialog);

        // Allow me to make the custom dialog its own size by setting custom_dialog.xml's background into the window
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        // The icon is always hidden, because this dialog offers no way to set one.
        imageView.setVisibility(View.GONE);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(title);

        _listView = (ListView) findViewById(R.id.listView);

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.custom_listview_item, listItems);

        // Add some divider lines between list items.
        _listView.setDivider(new ColorDrawable(Color.GRAY));
        // A one-pixel gray divider separates the rows.
        _listView.setDividerHeight(1);
        _listView.setAdapter(adapter);
        // A transparent cache colour hint keeps the list from painting an opaque colour behind its
        // rows while scrolling.
        _listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);

        _button = (Button) findViewById(R.id.button);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setLayout(params.width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public ListView getListView() {
        return _listView;
    }

    public void showButton(String title, View.OnClickListener onClickListener) {
        _button.setVisibility(View.VISIBLE);
        _button.setText(title);
        _button.setOnClickListener(onClickListener);
    }

    /**
     * The listener's position argument indexes into the listItems passed to the constructor.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        getListView().setOnItemClickListener(onItemClickListener);
    }
}
