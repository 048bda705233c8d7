/*
 * Shows a fullscreen prompt asking the user to update, with two buttons each wired to a
 * ButtonClickListener that carries its type code and this activity.
 */
package com.brarelix.saveit.utils.update_helper.activity

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.brarelix.saveit.activities.main.BaseActivity
import com.brarelix.saveit.utils.extensions.isThemeDark

import com.brarelix.saveit.R

class UpdateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_update_app)

        /** Update */
        val update = findViewById<TextView>(R.id.update)
        // On a dark theme the update label turns white; otherwise its current layout color is
        // kept, wrapped as a single-color state list so pressed or disabled states show the same
        // color.
        update.setTextColor(
            ColorStateList.valueOf(
                if (isThemeDark()) Color.WHITE
                else update.currentTextColor
            )
        )
        update.setOnClickListener(ButtonClickListener(UPDATE, this))

        /** Not Now */
        findViewById<View>(R.id.not_now).setOnClickListener(ButtonClickListener(NOT_NOW, this))

    }

}
