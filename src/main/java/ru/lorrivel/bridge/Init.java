/*
 * Builds the connection screen: host, port and key fields, connect and disconnect buttons, and a
 * progress bar with a status line. Enter on the key field and the connect button apply the same
 * check, then call the activity's initService before connectRequest, while disconnect calls
 * forceCloseServiceRequest. When the activity reports a bound service, the fields are refilled
 * from its stored host, port and key. A receiver for the bridge-notify broadcast, registered here
 * and removed in onDestroyView, maps the two connection flags onto the progress bar and text.
 */
package ru.lorrivel.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Init extends Fragment implements View.OnClickListener {
    EditText ip;
    EditText port;
    EditText key;
    MainActivity mainActivity;


    BroadcastReceiver updateUIReciver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_init, container, false);
        ip = (EditText) view.findViewById(R.id.init_IpField);
        port = (EditText) view.findViewById(R.id.init_PortField);
        key = (EditText) view.findViewById(R.id.init_KeyField);
        final Button connect = (Button) view.findViewById(R.id.init_ConnectButton);
        final Button disconnectAndClose = (Button) view.findViewById(R.id.init_DisconnectButton);
        final ProgressBar connectionState = (ProgressBar) view.findViewById(R.id.init_ConnectionState);
        final TextView connectionStateText = (TextView) view.findViewById(R.id.init_ConnectionStateText);

        //клик на Enter в текстовом поле
        key.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A request is made only for a non-empty key and a port of one to five digits,
                    // so parseInt cannot fail: "8080" passes, while "" or "80a" is ignored. The IP
                    // field is not checked.
                    if (!key.getText().toString().equals("") && port.getText().toString().matches("\\d{1,5}")) {
                        mainActivity.initService();
                        mainActivity.connectRequest(ip.getText().toString(), Integer.parseInt(port.getText().toString()), key.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        // Проверка 2 кнопок
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the Enter handler on the key field; both copies have to change
                // together.
                if (!key.getText().toString().equals("") && port.getText().toString().matches("\\d{1,5}")) {
                    mainActivity.initService();
                    mainActivity.connectRequest(ip.getText().toString(), Integer.parseInt(port.getText().toString()), key.getText().toString());
                }
            }
        });
        disconnectAndClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.forceCloseServiceRequest();
            }
        });

        // Only with a bound service. A negative port becomes an empty field instead of "-1", and a
        // null host or key becomes empty text.
        if (mainActivity.isServiceBound()) {
            String  newIp = mainActivity.getHostRequest();
            int     newPort = mainActivity.getPortRequest();
            String  newKey = mainActivity.getKeyRequest();
            ip.setText(newIp == null ? "" : newIp);
            port.setText(newPort < 0 ? "" : newPort + "");
            key.setText(newKey == null ? "" : newKey);
        }


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.lorrivel.bridge.UPDATE_ON_BRIDGE_NOTIFY");
        updateUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras count as false. The pair check runs after the bridge check, so it
                // wins: bridge true and pair false gives 50 and BRIDGE CONNECTED, and both true
                // gives 100 and PAIR CONNECTED. With bridge false the text becomes NOT CONNECTED,
                // and the bar keeps its earlier progress.
                boolean bridge = intent.getBooleanExtra("connectedToBridge", false);
                boolean oc = intent.getBooleanExtra("connectedToOC", false);

                if (bridge) {
                    connectionState.setProgress(50);
                    connectionStateText.setText("BRIDGE CONNECTED");
                } else
                    connectionStateText.setText("NOT CONNECTED");

                if (oc) {
                    connectionState.setProgress(100);
                    connectionStateText.setText("PAIR CONNECTED");
                }

            }
        };
        mainActivity.registerReceiver(updateUIReciver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the receiver registered in onCreateView before the view goes away.
        mainActivity.unregisterReceiver(updateUIReciver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {

    }
}
