/*
 * Shows the saved devices and groups in a spinner, checks the chosen entry's credentials against a
 * login server over HTTP, and on success opens Browser with that entry. The list comes from the
 * application-wide grmManage, which ManageActivity edits; whenever a started activity returns,
 * onActivityResult rebuilds mList from it and refreshes the adapter. The spinner listener keeps
 * mSelectIndex and the label in step with the choice. BtnLogOnclick uses that index to call
 * validateGRM for devices or validateGroup for groups. Any text other than "OK" from either check
 * is shown through showMessage.
 */
package com.dravitro.grmwebapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    /**
     * Display names copied from grmManage in the same order, so a spinner position is also a
     * grmManage index.
     */
    private List<String>  mList;
    private GrmManage grmManage;
    /**
     * Index of the spinner's current choice; stays 0 until the first selection callback, which
     * matches the spinner's default first row.
     */
    private int mSelectIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Relaxes the thread policy so the blocking HttpURLConnection calls in validateGRM and
        // validateGroup can run on the UI thread, straight from the button handler.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initView();
    }

    //初始化用户名列表
    private void initView()
    {
        //获取下拉列表引用
        spinner = (Spinner)findViewById(R.id.idMainList);
        //初始化控制器
        mList = new ArrayList<String>();
        // The same GrmManage object that ManageActivity edits, which is why onActivityResult can
        // rebuild the list from it directly.
        grmManage = ((GrmWebApplication)getApplication()).grmManage;

        for(int i = 0; i < grmManage.getCount(); i++)
        {
            GrmItem grmItem = grmManage.getItem(i);
            mList. add(grmItem.dispName);
        }

        // The adapter wraps mList itself, so later changes to mList only need
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mList);
        //设置下拉条目布局
        adapter.setDropDownViewResource(R.layout.dropdown_stytle);
        //将adapter与spinner关联
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the device name and password as CRLF-separated KEY=VALUE lines to port 7080, path
     * /exlog, and returns "OK" or a message for the user. A non-200 status gives the
     * net_connect_failure string. Any thrown exception is returned as its toString text, including
     * the one raised when an empty body leaves str null.
     */
    private String validateGRM(String grm, String pwd)
    {
        String ret = "OK";
        String urlString = getResources().getString(R.string.longin_server_domain) + ":7080/exlog";

        HttpURLConnection conn;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection)url.openConnection();
            // Both timeouts are 5 * 1000 = 5000 ms, which bounds how long the UI thread can block
            // on each phase.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("POST");

            // urlString is reused to hold the request body; values go in as given, without URL
            // encoding.
            urlString = "GRM=" + grm + "\r\nPASS=" + pwd + "\r\nEXINFO=1\r\nMOBAPP=1\r\n";
            // 设置正文
            conn.setRequestProperty("Content-Type","text/plain;charset=UTF-8");
            conn.setDoOutput(true); // 设置此方法,允许向服务器输出内容
            OutputStream os = conn.getOutputStream();
            os.write(urlString.getBytes());
            // 对数据进行刷新
            os.flush();
            os.close();

            // The body is read only for status 200.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str = reader.readLine();

                // A first line of "OK" leaves ret as "OK"; otherwise the second line is skipped
                // and the third becomes the message, e.g. lines "ERR", "x", "Bad password" return
                // "Bad password".
                if(!str.equals("OK")) {
                    reader.readLine();
                    ret = reader.readLine();
                }

                reader.close();
                is.close();
            }
            else{
                ret = getResources().getString(R.string.net_connect_failure);
            }

        }
        catch (Exception e){
            ret = e.toString();
        }

        return ret;
    }

    /**
     * Same exchange as validateGRM, but the port comes from the longin_group_port resource, the
     * path is /loguser and the body is a form-style string with URL-encoded values.
     */
    private String validateGroup(String group, String pwd)
    {
        String ret = "OK";
        String urlString = getResources().getString(R.string.longin_server_domain) + ":"
                + getResources().getString(R.string.longin_group_port) + "/loguser";
        HttpURLConnection conn;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("POST");

            // Example: group "a b" with password "p&1" becomes S=a+b&P=p%261&MOBAPP=1&EXINFO=1.
            urlString = "S=" + URLEncoder.encode(group, "UTF-8") + "&P=" + URLEncoder.encode(pwd, "UTF-8") + "&MOBAPP=1&EXINFO=1";
            // 设置正文
            conn.setRequestProperty("Content-Type","text/plain;charset=UTF-8");
            conn.setDoOutput(true); // 设置此方法,允许向服务器输出内容
            OutputStream os = conn.getOutputStream();
            os.write(urlString.getBytes());
            // 对数据进行刷新
            os.flush();
            os.close();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str = reader.readLine();

                // After a non-"OK" first line, the second line is a code; any code other than "1"
                // makes the third line the returned message.
                if(!str.equals("OK")) {
                    str = reader.readLine();

                    if (str.equals("1"))//组名不存在
                        ret = getResources().getString(R.string.group_name_not_found);
                    else
                        ret = reader.readLine();

                }

                reader.close();
                is.close();
            }
            else{
                ret = getResources().getString(R.string.net_connect_failure);
            }

        }catch (Exception e){
            ret = e.toString();
        }

        return ret;
    }

    //登录
    public void BtnLogOnclick(View view)
    {
        GrmWebApplication app = (GrmWebApplication) this.getApplication();

        // With an empty list there is no entry for mSelectIndex to point at, so the tap does
        // nothing.
        if(app.grmManage.getCount() == 0)
        {
            return;
        }

        // mSelectIndex indexes grmManage directly, relying on mList having been built in the same
        // order.
        GrmItem grmItem = app.grmManage.getItem(mSelectIndex);

        if (grmItem.isDev)
        {
            String ret = validateGRM(grmItem.name, grmItem.password);
            if (!ret.equals("OK"))
            {
                showMessage(ret);
                return;
            }
        }
        else
        {
            String ret = validateGroup(grmItem.name, grmItem.password);
            if (!ret.equals("OK"))
            {
                showMessage(ret);
                return;
            }
        }

        // Reached only when the chosen check returned exactly "OK". Request code 0 is not
        // inspected; any return makes onActivityResult rebuild the list.
        Intent intent = new Intent(MainActivity.this, Browser.class);
        intent.putExtra("GrmItem", grmItem);
        startActivityForResult(intent,0);
    }

    //跳转到用户和组管理页面
    public void BtnManageOnclick(View view)
    {
        Intent intent = new Intent(MainActivity.this, ManageActivity.class);
        startActivityForResult(intent,0);
    }

    public void ShowToast(String str)
    {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after both Browser and ManageActivity, whatever the resultCode. Clearing and
        // refilling keeps the same list object the adapter holds, so notifyDataSetChanged is
        // enough.
        mList.clear();

        for(int i = 0; i < grmManage.getCount(); i++)
        {
            GrmItem grmItem = grmManage.getItem(i);
            mList. add(grmItem.dispName);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 内部类：下拉列表选择监听器
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
            // position maps straight to a grmManage index because mList mirrors it in order.
            mSelectIndex = position;
            TextView grmText = (TextView) findViewById(R.id.idTextGRM);
            GrmItem grmItem = grmManage.getItem(position);

            if (grmItem.isDev)
            {
                // The label prefix tells the user whether the name is a device serial or a group.
                grmText.setText(getResources().getString(R.string.dev_sn) + ":"+ grmItem.name);
            }
            else
            {
                grmText.setText(getResources().getString(R.string.dev_grp) + ":"+ grmItem.name);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Shows msg in a cancelable dialog whose single OK button only dismisses it, then restyles
     * that button.
     */
    private void showMessage(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        //属性值是在show()之后才有效
        Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The cast assumes the button sits in a LinearLayout; margins are 20 pixels on each side.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btn.getLayoutParams();
        params.leftMargin = 20;
        params.rightMargin = 20;
        params.gravity = Gravity.CENTER;
        btn.setLayoutParams(params);

        btn.setBackgroundResource(R.color.mainGold);
    }
}
