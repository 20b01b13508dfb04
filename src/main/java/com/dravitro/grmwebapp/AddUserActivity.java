/*
 * Shows a form for adding or editing a device entry, keyed by a name of exactly 11 characters, and
 * returns a new GrmItem once the server accepts the name and password. The flow matches a group
 * form: initView loads the "GrmItem" extra and BtnConfirmOnclick checks the fields. validate then
 * posts to the server on the main thread, and showMessage reports any failure in a gold-buttoned
 * dialog. This form has only the toolbar switch, and the result always has isDev true and hv "V".
 */
package com.dravitro.grmwebapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AddUserActivity extends AppCompatActivity {

    /**
     * Bound once in initView and read by the confirm handler.
     */
    private TextView title ;
    private TextInputEditText editName ;
    private TextInputEditText editPwd ;
    private TextInputEditText editDispName ;
    private Switch swShowToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adduser);

        // Permits the blocking HTTP call that validate makes from the confirm click handler on the
        // main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    private void initView(){
        title = (TextView) findViewById(R.id.idTextViewTitle) ;
        editName = (TextInputEditText) findViewById(R.id.idEditName) ;
        editPwd = (TextInputEditText) findViewById(R.id.idEditPwd) ;
        editDispName = (TextInputEditText) findViewById(R.id.idEditDispName);
        swShowToolbar = (Switch) findViewById(R.id.switchShowToolbar) ;

        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The display name is filled only for a name of exactly 11 characters, using the
                // device prefix resource. A 10-character name leaves the field blank.
                if(!hasFocus && editDispName.getText().toString().isEmpty() && editName.getText().toString().length() == 11){
                    String dispName = getResources().getString(R.string.prefix_grm_dispname) + editName.getText().toString() ;
                    editDispName.setText(dispName);
                }
            }
        });

        Intent intent = getIntent();
        GrmItem grm = (GrmItem) intent.getSerializableExtra("GrmItem");
        editName.setText(grm.name);
        editPwd.setText(grm.password);
        editDispName.setText(grm.dispName);
        if(grm.name.isEmpty()){
            title.setText(R.string.title_activity_adduser);
        }else{
            title.setText(R.string.title_activity_edituser);
        }
        // No checked-change listener is attached here, so the label is set by calling
        // ShowToolbarOnclick directly. That method ignores its View argument.
        swShowToolbar.setChecked(grm.showToolbar);
        ShowToolbarOnclick(swShowToolbar);
    }

    /**
     * The label changes only when this method runs, since nothing in this class listens for the
     * switch's state changes.
     */
    public void ShowToolbarOnclick(View v){
        Switch switchShowToolbar = (Switch) findViewById(R.id.switchShowToolbar) ;
        if(switchShowToolbar.isChecked()){
            switchShowToolbar.setText(R.string.toolbar_show);
        }else{
            switchShowToolbar.setText(R.string.toolbar_hide);
        }
    }

    public void BtnReturnOnclick(View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void BtnConfirmOnclick(View v){
        // Any name length other than 11 just refocuses the name field, with no message. The
        // password and display name must then be non-empty.
        if(editName.getText().toString().length() != 11){
            editName.requestFocus();
            return ;
        }
        if(editPwd.getText().toString().isEmpty()) {
            editPwd.requestFocus();
            return ;
        }
        if(editDispName.getText().toString().isEmpty()) {
            editDispName.requestFocus();
            return ;
        }

        String result = validate(editName.getText().toString(), editPwd.getText().toString());
        if (!result.equals("OK")) {
            showMessage(result);
            return ;
        }

        GrmItem grm = new GrmItem() ;
        // Unlike a group entry, this item is marked as a device and its hv is always "V".
        grm.isDev = true ;
        grm.name = editName.getText().toString() ;
        grm.dispName = editDispName.getText().toString() ;
        grm.password = editPwd.getText().toString() ;
        grm.showToolbar = swShowToolbar.isChecked();
        grm.hv = "V";

        Intent intent = new Intent() ;
        intent.putExtra("GrmItem",grm);
        setResult(RESULT_FIRST_USER,intent) ;
        finish();
    }

    private String validate(String name,String pwd) {
        String result = "OK";
        // The port is fixed here in code rather than read from resources, and the path differs
        // from the group login.
        String url = getResources().getString(R.string.longin_server_domain) + ":" + "7080" + "/exlog";
        try {
            URL NetUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) NetUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            // The body is CRLF-separated key=value lines with the name and password inserted as
            // typed, e.g. "GRM=abc\r\nPASS=xyz\r\nEXINFO=1\r\nMOBAPP=1\r\n".
            String data = "GRM=" + name + "\r\nPASS=" + pwd + "\r\nEXINFO=1\r\nMOBAPP=1\r\n";
            conn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes());
            out.flush();
            out.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = rd.readLine();
                // When the first line is not "OK", the second line is read and discarded, and the
                // third line becomes the message to show.
                if (!line.equals("OK")) {
                    rd.readLine();
                    result = rd.readLine();
                }
                rd.close();
                is.close();
            } else {
                result = getResources().getString(R.string.net_connect_failure);
            }
        } catch (Exception e) {
            result = e.toString();
        }

        return result ;
    }

    /**
     * Behaves like the group form's dialog, except that the stretched confirm button also gets the
     * mainGold background color.
     */
    private void showMessage(String msg){
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setMessage(msg);
        normalDialog.setCancelable(true);
        normalDialog.setPositiveButton(R.string.btn_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = normalDialog.create() ;
        dialog.show();
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)btn.getLayoutParams();
        p.leftMargin = 40 ;
        p.rightMargin = 40 ;
        p.gravity = Gravity.CENTER ;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT ;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT ;
        btn.setLayoutParams(p);
        btn.setBackgroundColor(getResources().getColor(R.color.mainGold));
    }
}
