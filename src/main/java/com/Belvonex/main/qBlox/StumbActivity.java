/*
 * Shows the activity_stumb layout and does nothing else; its startChat method has an empty body.
 */
package com.Belvonex.main.qBlox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.Belvonex.main.R;

public class StumbActivity extends AppCompatActivity
{


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stumb);
    }

    public void startChat()
    {
    }
}
