/*
 * Shows a themed menu screen with two rows that open the ping tool and the port scan tool.
 * onCreate takes the theme and language from the NetworkScanner singleton and applies them. It
 * then colours the title bar, background, divider, rows, texts and arrow icons before wiring the
 * clicks.
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NetworkTools extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_tools);

        // networkScanner and themeResources are inherited fields and must be set before applyTheme
        // and the colouring below read them.
        networkScanner = NetworkScanner.getInstance(this);
        themeResources = networkScanner.getThemeResources();
        String languageTag = networkScanner.getLanguageTag();

        applyTheme(themeResources, languageTag);

        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(themeResources.titleBarColor);

        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        // The back arrow closes the screen, the same as the Back key handled below.
        imageViewBack.setOnClickListener(v -> finish());

        LinearLayout linearLayoutMain = findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(themeResources.backgroundColor);

        View oneView = findViewById(R.id.oneView);
        LinearLayout linearLayoutPing = findViewById(R.id.linearLayoutPing);
        LinearLayout linearLayoutPortScan = findViewById(R.id.linearLayoutPortScan);
        TextView textViewPing = findViewById(R.id.textViewPing);
        ImageView imageViewPing = findViewById(R.id.imageViewPing);
        TextView textViewPortScan = findViewById(R.id.textViewPortScan);
        ImageView imageViewPortScan = findViewById(R.id.imageViewStartPortScan);

        oneView.setBackgroundColor(themeResources.dividerColor);
        linearLayoutPing.setBackgroundResource(themeResources.clickBackground);
        linearLayoutPortScan.setBackgroundResource(themeResources.clickBackground);

        textViewPing.setTextColor(themeResources.textColor);
        imageViewPing.setImageResource(themeResources.arrowIcon);
        textViewPortScan.setTextColor(themeResources.textColor);
        imageViewPortScan.setImageResource(themeResources.arrowIcon);

        // Both rows pass pageType NavigationDrawer to the launched activity, and this screen stays
        // on the back stack beneath it.
        linearLayoutPing.setOnClickListener(v -> {
            Intent PingActivityIntent = new Intent(getBaseContext(), PingActivity.class);
            PingActivityIntent.putExtra("pageType", PageType.NavigationDrawer);
            startActivity(PingActivityIntent);
        });

        linearLayoutPortScan.setOnClickListener(v -> {
            Intent PortScanActivityIntent = new Intent(getBaseContext(), PortScanActivity.class);
            PortScanActivityIntent.putExtra("pageType", PageType.NavigationDrawer);
            startActivity(PortScanActivityIntent);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu key is consumed with no action, Back finishes the activity directly, and any
        // other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK: {
                finish();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
