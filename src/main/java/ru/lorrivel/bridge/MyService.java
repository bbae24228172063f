package ru.lorrivel.bridge;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class MyService extends Service {
    final String LOG_TAG = "myLogs";
    NetManager netManager;
    Thread thread;
    //активити
    Activity mainActivity;
    MyBinder binder = new MyBinder();
    boolean binded = false;
    public String KEY = "";
    public boolean connectedToBridge = false;
    public boolean connectedToOC = false;
    public boolean goingToConnect = false;

    StringBuffer textMsgLog;//консоль лог

    //нотификация
    NotificationManager nm;
    Notification notif;
    Intent intent;
    PendingIntent pIntent;
    Notification userNotif;

    String SERVERIP = "relay.server.example"; //Ip server
    int SERVERPORT = 1111; //Port server


    @Override
    public void onCreate() {
        super.onCreate();

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notif = new Notification(R.drawable.icon, "BRIDGE запущен!", System.currentTimeMillis());
        intent = new Intent(this, MainActivity.class);
        pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notif.setLatestEventInfo(this, "BRIDGE", "текста пока нет", pIntent);
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        nm.notify(1, notif);
        startForeground(1, notif);
        textMsgLog = new StringBuffer();
    }


    class TooLargeTransferMessageException extends Exception {
        public TooLargeTransferMessageException() {
        }

        public TooLargeTransferMessageException(String message) {
            super(message);
        }
    }


    class MyBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(LOG_TAG, "MyService onBind");
        binded = true;
        return binder;
    }

    public void setBound(boolean flag)
    {
        binded = flag;
        EVENT_CONSOLELOG_UPDATE();//обновленеи лога, если активити был в фоне
        EVENT_ON_BRIDGE_NOTIFY();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "MyService onUnbind");
        binded = false;

        return super.onUnbind(intent);
    }

    public void logIt(String text) {
        textMsgLog.append(text);
        textMsgLog.append("\n");
    }

    //запросы, кричалки и методы

    public void setActivity(Activity activity) {
        mainActivity = activity;
    }

    public String getKey() {
        return this.KEY;
    }

    public String getHost() {
        return this.SERVERIP;
    }

    public int getPort() {
        return this.SERVERPORT;
    }

    //запрос на закрытие сервиса
    public void forceCloseServiceRequest() {
        try {
            netManager.threadRunning = false;
            netManager.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
    }

    public void connectRequest(String ip, int port, String key) {
        this.SERVERIP = ip;
        this.SERVERPORT = port;
        this.KEY = key;

        //останавливаем предыдущие сетевые запросы
        try {
            netManager.threadRunning = false;
            netManager.socket.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        textMsgLog = new StringBuffer();
        netManager = new NetManager();
        thread = new Thread(netManager);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void EVENT_ON_BRIDGE_NOTIFY() {
        if (binded) {
            Intent intentOnBrodcast = new Intent();
            intentOnBrodcast.setAction("ru.lorrivel.bridge.UPDATE_ON_BRIDGE_NOTIFY");
            intentOnBrodcast.putExtra("connectedToBridge", connectedToBridge);
            intentOnBrodcast.putExtra("connectedToOC", connectedToOC);
            mainActivity.sendBroadcast(intentOnBrodcast);
        }
    }

    public void EVENT_CONSOLELOG_UPDATE() {
        Intent intentOnBrodcast = new Intent();
        intentOnBrodcast.setAction("ru.lorrivel.bridge.UPDATE_CONSOLE_LOG");
        intentOnBrodcast.putExtra("textLog", textMsgLog.toString());
        mainActivity.sendBroadcast(intentOnBrodcast);
    }



    public void EVENT_ON_CONNECTION_ESTABLISHED() {
        Intent intentOnBrodcast = new Intent();
        intentOnBrodcast.setAction("ru.lorrivel.bridge.ON_CONNECTION_ESTABLISHED");
        mainActivity.sendBroadcast(intentOnBrodcast);
    }

    public void sendRequest(String message) {
        if (connectedToBridge) {
            try {
                netManager.send("-" + message);
                logIt("Me>>  " + message);
                EVENT_CONSOLELOG_UPDATE();
            } catch (IOException e) {
            }
        }
    }

    //блок - менеджер TCP сокетов для OC BRIDGE
    class NetManager implements Runnable {
        Socket socket;
        private BufferedReader in;
        private BufferedWriter out;


        volatile boolean threadRunning;



        @Override
        public void run() {
            threadRunning = true;
            //метод реализующий тред
            //в цикле старается подключиться к серверу бриджа
            //далее переходит в режим постоянного считывания информации из сокета
            //при неудачном подключении спит 30 секунд
            //при разрыве соеденения переходит в свой цикл
            while (threadRunning)
            {
                while (threadRunning)
                {
                    try {
                        if (connect()) {
                            connectedToBridge = true;
                            logIt("AUTH OK\t key \"" + KEY + "\"\t " + SERVERIP + ":" + SERVERPORT);
                            EVENT_CONSOLELOG_UPDATE();
                            EVENT_ON_CONNECTION_ESTABLISHED();
                            EVENT_ON_BRIDGE_NOTIFY();
                            break;
                        }
                    } catch (Exception e) {
                        logIt("CONNECTION FAILED\t key \"" + KEY + "\"\t " + SERVERIP + ":" + SERVERPORT);
                        EVENT_CONSOLELOG_UPDATE();
                    }
                    SystemClock.sleep(30000);
                }

                try {
                    while (threadRunning)
                    {
                        String msg = receive().toString();
                        if (!isCommand(msg)) {
                            msg = msg.substring(1);
                            logIt(msg);
                            if (binded)
                                EVENT_CONSOLELOG_UPDATE();
                        }
                    }
                } catch (TooLargeTransferMessageException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                } finally {
                    try {
                        socket.close();
                        in.close();
                        out.close();
                    } catch (Exception e) {
                    }
                    connectedToBridge = false;
                    connectedToOC = false;
                    EVENT_ON_BRIDGE_NOTIFY();
                }


            }
        }

        //блок обрабатываем комманд бриджа и бриджа
        private boolean isCommand(String message) throws IOException {
            boolean isCommand = false;
            if (message.startsWith("+#")) {
                isCommand = true;
                //это команда бриджа!
                String cmd = message.substring(2, 4);
                switch (cmd) {
                    case "00": //это пинг, он должен остаться ^-^
                        isCommand = true;
                        send("+#01"); //путь он знает, что живы мы ^-^
                        break;
                    case "10": //пара недоступна
                        isCommand = true;
                        connectedToOC = false;
                        logIt("NO PAIR");
                        EVENT_CONSOLELOG_UPDATE();
                        EVENT_ON_BRIDGE_NOTIFY();
                        break;
                    case "20": //пара найдена
                        isCommand = true;
                        connectedToOC = true;
                        logIt("PAIR FOUND");
                        EVENT_CONSOLELOG_UPDATE();
                        EVENT_ON_BRIDGE_NOTIFY();
                        break;
                    case "21": //пара потерена
                        isCommand = true;
                        connectedToOC = false;
                        logIt("PAIR LOST");
                        EVENT_CONSOLELOG_UPDATE();
                        EVENT_ON_BRIDGE_NOTIFY();
                        break;
                    case "02": //shutdown bridge
                        isCommand = true;
                        connectedToOC = false;
                        connectedToBridge = false;
                        logIt("BRIDGE SHUTDOWN");
                        EVENT_CONSOLELOG_UPDATE();
                        EVENT_ON_BRIDGE_NOTIFY();
                        break;
                }
            } else if (message.startsWith("+$")) {
                isCommand = true;
                //это команда нашего приложухи!!
                String cmd = message.substring(2, 4);
                switch (cmd) {
                    case "00": //это пинг, он должен остаться ^-^
                        isCommand = true;
                        send("+$01");
                        break;
                    case "30": //короткое сообщение
                        isCommand = true;
                        final int duration = Integer.parseInt(message.substring(5, 6));
                        final String msg = message.substring(7);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "BRIDGE: " + msg, duration).show();
                            }
                        });
                        break;
                    case "31": //длинное сообщеньке без спама и ожидания
                    {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(message.substring(5));
                            String blinkText = json.optString("blinkTitle");
                            String title = json.getString("title");
                            String text = json.getString("text");
                            int ID = json.optInt("id");
                            if (ID < 2) ID = 2; //ID < 2 защищенная зона
                            userNotif = new Notification(R.drawable.icon, blinkText, System.currentTimeMillis());
                            userNotif.setLatestEventInfo(mainActivity, title, text, pIntent);
                            userNotif.flags |= Notification.FLAG_AUTO_CANCEL;
                            if (json.optString("urgent").equals("true")) {
                                userNotif.defaults |= Notification.DEFAULT_VIBRATE;
                                userNotif.defaults |= Notification.DEFAULT_SOUND;
                            } else {
                                if (json.optString("vibrate").equals("true"))
                                    userNotif.defaults |= Notification.DEFAULT_VIBRATE;
                                if (json.optString("sound").equals("true"))
                                    userNotif.defaults |= Notification.DEFAULT_SOUND;
                            }
                            nm.notify(ID, userNotif);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
            }
            return isCommand;
        }

        //метод коннекта
        private boolean connect() throws Exception {
            socket = new Socket();
            socket.connect(new InetSocketAddress(SERVERIP, SERVERPORT), 5000);//5 секунды

            boolean connected = false;
            if (!socket.isConnected()) {
                connected = false;
            } else {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out = new BufferedWriter(new OutputStreamWriter((socket.getOutputStream())));
                //заПРИВЕТствуем бриджъ! ^-^ авторизоватся!
                send("KDR-" + KEY);
                connected = true;
            }

            return connected;
        }


        //метод получения правильно оформленного сообщения от сервера (полезного)
        public StringBuilder receive() throws IOException, TooLargeTransferMessageException {
            final int MAX = 30000; //защита от переполнения
            int tmp;
            StringBuilder message = new StringBuilder();
            int i = 0;
            while (true) {
                tmp = in.read();
                if (tmp == '\u0000') break;
                else if (tmp == -1) throw new IOException();
                i++;
                message.append((char) tmp);
                if (i > MAX) throw new TooLargeTransferMessageException();
            }
            return message;
        }

        //метод отсылки сообщения на server.OC (ну или на сервер бриджа по тому же сокету, зависит от того, куда ты это соответственно назначил)
        public void send(String data) throws IOException {
            out.write(data + '\u0000');
            out.flush();
        }
    }
}
