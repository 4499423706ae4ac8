/*
 * Builds the support screen from stored general properties: the support email inside the
 * contact_1_s text, the company name, a logo bitmap, and the installed version and build. The
 * contact button opens an email composer addressed to supportEmail with the app name in the
 * subject and Const.getSystemInfo() as the body. The terms, help and privacy buttons each check
 * connectivity first. Offline they show connectionError; online they put their stored URL in the
 * static FNPaymentActivity.url field and open that activity.
 */
package com.Belvonex.main.activities.myAccount;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNImageLoader;

public class Support extends BaseActivity {

    private ImageView logo;
    private TextView support;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        support = (TextView) findViewById(R.id.support);
        support.setText(String.format(getString(R.string.contact_1_s), DBController.getInstance().getGeneralProperty("supportEmail")));
        logo = (ImageView) findViewById(R.id.logo);
        logo.setImageBitmap(FNImageLoader.getInstance().getBitmap("support logo-image"));
        TextView build = (TextView) findViewById(R.id.build);
        // If the package lookup fails, version stays null and versionCode stays 0. String
        // concatenation then shows "vnull | Build 0".
        String version = null;
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = 0;
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example, versionName "2.1" with versionCode 15 gives "v2.1 | Build 15".
        build.setText("v" + version + " | Build " + versionCode);

        TextView company = (TextView) findViewById(R.id.company);
        company.setText(DBController.getInstance().getGeneralProperty("companyName"));
        findViewById(R.id.contactSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI built from the stored supportEmail limits the
                // chooser to apps that handle mailto addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", DBController.getInstance().getGeneralProperty("supportEmail"), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, Const.appName + " support");
                emailIntent.putExtra(Intent.EXTRA_TEXT   , Const.getSystemInfo());
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network the page is not opened; the error dialog replaces it.
                if(!Const.isConnectedNetwork()){
                    Const.showErrorDialog(Support.this, getString(R.string.connectionError));
                }
                else{
                    String url=DBController.getInstance().getGeneralProperty("termsUrl");
                    // The URL is handed over through a static field rather than the intent, so it
                    // must be set before startActivity. The help and privacy handlers below do the
                    // same with faqLink and privacyPolicyLink.
                    FNPaymentActivity.url=url;
                    startActivity(new Intent(Support.this,FNPaymentActivity.class));
                }
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Const.isConnectedNetwork()){
                    Const.showErrorDialog(Support.this, getString(R.string.connectionError));
                }
                else{
                    String url=DBController.getInstance().getGeneralProperty("faqLink");
                    FNPaymentActivity.url=url;
                    startActivity(new Intent(Support.this,FNPaymentActivity.class));
                }
            }
        });

        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Const.isConnectedNetwork()){
                    Const.showErrorDialog(Support.this, getString(R.string.connectionError));
                }
                else{
                    String url=DBController.getInstance().getGeneralProperty("privacyPolicyLink");
                    FNPaymentActivity.url=url;
                    startActivity(new Intent(Support.this,FNPaymentActivity.class));
                }
            }
        });
    }

    public void onBackClick(View view){
        finish();
    }
}
