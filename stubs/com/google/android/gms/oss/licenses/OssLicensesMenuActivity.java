// Stand-in for Google's open-source licences screen, which is not served: a plain list of the
// libraries this build uses, each with the name of its licence.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends Activity {
    static final String[] LICENSES = {
            "Android Support Library: Apache License 2.0",
            "Google Play services: Android Software Development Kit License",
            "Glide: BSD, part MIT and Apache License 2.0",
            "EventBus: Apache License 2.0",
            "Gson: Apache License 2.0",
            "jsoup: MIT License",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LICENSES));
        setContentView(list);
    }
}
