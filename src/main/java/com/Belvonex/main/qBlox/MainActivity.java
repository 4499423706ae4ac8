/*
 * Drives QuickBlox sign-in as a chain: onCreate calls onLogin, whose success calls onChatLogin,
 * whose success opens StumbActivity. Each step ignores errors, so any failure leaves the user on
 * this screen. The methods taking a View can also serve as layout click handlers.
 */
package com.Belvonex.main.qBlox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        onLogin(null);
    }

    /**
     * An overload of onCreate taking a View, separate from the lifecycle method; it asks
     * ChatHelper to create an account.
     */
    public void onCreate(View v) {
		ChatHelper.getInstance().createAcc(this);
	}
    
    public void onLogin(View v){
    	ChatHelper.getInstance().login(this,
				new QBEntityCallback() {
					@Override
					public void onSuccess(Object o, Bundle bundle) {
						onChatLogin(null);
					}

					@Override
					public void onError(QBResponseException e) {
					}
				});
    }
    
    /**
     * True once the QuickBlox session holds parameters.
     */
    private boolean checkSignIn(){
    	return QBSessionManager.getInstance().getSessionParameters() != null;
    }
    
    public void onChatLogin(View v){
    	 ChatHelper.getInstance().chatLogin(this, new QBEntityCallback() {
				@Override
				public void onSuccess(Object o, Bundle bundle) {
					onFriendsClick(null);
				}

				@Override
				public void onError(QBResponseException e) {

				}
			});
    }
    
    public void onChatLogOut(View v){
    	ChatHelper.getInstance().chatLogOut(this);
    }

    public void onFriendsClick(View v) {
        Intent intent = new Intent(MainActivity.this, StumbActivity.class);
        startActivity(intent);
    }

}
