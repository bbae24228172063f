/*
 * Hosts the console screen: typed lines go to the activity's sendRequest, and broadcasts sent
 * through the activity drive the view. A receiver registered in onCreateView handles two actions.
 * On a log update it replaces the log text and scrolls down; when a connection is established it
 * asks the activity to swipe to this page. The receiver exists only while the view does and is
 * removed in onDestroyView.
 */
package ru.lorrivel.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ArrowKeyMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class Console extends Fragment {
    public static final String LOG_TAG = "myLogs";
    MainActivity mainActivity;


    BroadcastReceiver updateUIReciver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        final View view = inflater.inflate(R.layout.fragment_console, container, false);
        final TextView textLog = (TextView) view.findViewById(R.id.console_log);
        final EditText textInputLine = (EditText) view.findViewById(R.id.console_textInputLine);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.console_scrollView);

        //клик на Enter в текстовом поле
        textInputLine.setOnKeyListener(new View.OnKeyListener() {
            // Only an Enter key-down is consumed. A non-empty line is handed to the activity and
            // the field is cleared, while an empty line sends nothing but the key is still
            // swallowed. Other keys return false so the EditText handles them normally.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (!textInputLine.getText().toString().equals("")) {
                        mainActivity.sendRequest(textInputLine.getText().toString());
                        textInputLine.setText("");
                    }
                    return true;
                }
                return false;
            }
        });


        textLog.setMovementMethod(ArrowKeyMovementMethod.getInstance());//делает скрол


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.lorrivel.bridge.UPDATE_CONSOLE_LOG");
        intentFilter.addAction("ru.lorrivel.bridge.ON_CONNECTION_ESTABLISHED");
        updateUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "ru.lorrivel.bridge.UPDATE_CONSOLE_LOG":
                        // The extra carries the whole log, so the text is replaced rather than
                        // appended; scrolling to the bottom then keeps the newest line in view.
                        textLog.setText(intent.getStringExtra("textLog"));
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        break;
                    case "ru.lorrivel.bridge.ON_CONNECTION_ESTABLISHED":
                        mainActivity.swipeToConsole();
                        break;
                }
            }
        };
        // Registered on the activity, so onDestroyView must unregister this same instance, since
        // every call of onCreateView registers a new receiver.
        mainActivity.registerReceiver(updateUIReciver, intentFilter);


        return view;
    }

    @Override
    public void onDestroyView() {
        mainActivity.unregisterReceiver(updateUIReciver);
        super.onDestroyView();
    }
}
