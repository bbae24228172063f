/*
 * Shows a two-page pager, Init at position 0 and Console at 1, and passes the pages' requests to
 * MyService over a binding. onCreate binds with no flags, so it attaches only to a service that is
 * already running. initService starts the service and binds with auto-create. A connect request
 * made before the binding arrives is parked in the pending fields and replayed once the binder
 * comes. The replay is posted on the pager so it runs after the pages exist.
 */
package ru.lorrivel.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class MainActivity extends FragmentActivity {
    ViewPager pager;
    /**
     * Set when the binder arrives; null before that, after onServiceDisconnected and after
     * Disconnect, which is why the forwarding methods check it.
     */
    MyService service;
    //запрос на подключение, пришедший до привязки к сервису
    String pendingIp;
    int pendingPort;
    /**
     * A non-null key marks a parked request; ip and port are only read while it is set.
     */
    String pendingKey;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder == null) //сервис не запущен
                return;
            service = ((MyService.MyBinder) binder).getService();
            // Hands this activity to the service before anything is replayed.
            service.setActivity(MainActivity.this);
            //страницы регистрируют свои ресиверы, когда пейджер их создаёт;
            //лог и статус уходят к ним до сетевых событий нового подключения
            pager.post(new Runnable() {
                public void run() {
                    // The service can be gone by the time the post runs, for example after
                    // Disconnect cleared it.
                    if (service == null)
                        return;
                    service.setBound(true);
                    if (pendingKey != null) {
                        service.connectRequest(pendingIp, pendingPort, pendingKey);
                        // Cleared so a later reconnection of the binding does not send the same
                        // request twice.
                        pendingKey = null;
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position other than 0 gives Console; with getCount at two, index 1 is the
                // Console page that swipeToConsole selects.
                return position == 0 ? new Init() : new Console();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        //сервис уже запущен: привязываемся к нему снова
        bindService(new Intent(this, MyService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        // Only the binding ends here; a service started by initService keeps running, as
        // startService started it.
        unbindService(connection);
        super.onDestroy();
    }

    public void initService() {
        Intent intent = new Intent(this, MyService.class);
        startService(intent);
        // Skipped when a binder is already held, so Connect pressed twice does not bind twice.
        if (service == null)
            bindService(intent, connection, BIND_AUTO_CREATE);
    }

    public void connectRequest(String ip, int port, String key) {
        // With no binder yet, the request waits; a second one made before binding overwrites the
        // first, so only the latest is sent.
        if (service != null) {
            service.connectRequest(ip, port, key);
        } else {
            pendingIp = ip;
            pendingPort = port;
            pendingKey = key;
        }
    }

    public void sendRequest(String text) {
        // Without a service the text is dropped and nothing is logged.
        if (service != null)
            service.sendRequest(text);
    }

    //кнопка Disconnect: закрываем сервис и экран (привязку снимает onDestroy)
    public void forceCloseServiceRequest() {
        if (service != null) {
            service.forceCloseServiceRequest();
            // Cleared so the posted replay and the other forwarders stop calling a service that is
            // closing.
            service = null;
        }
        finish();
    }

    /**
     * Callers need a bound service here; isServiceBound tells whether one is.
     */
    public String getHostRequest() {
        return service.getHost();
    }

    public int getPortRequest() {
        return service.getPort();
    }

    public String getKeyRequest() {
        return service.getKey();
    }

    public boolean isServiceBound() {
        return service != null;
    }

    public void swipeToConsole() {
        pager.setCurrentItem(1);
    }
}
