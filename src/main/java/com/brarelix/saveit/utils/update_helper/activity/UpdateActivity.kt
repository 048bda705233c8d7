package com.brarelix.saveit.utils.update_helper.activity

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager

import app.common.base.ui.BaseActivity
import app.common.utils.theme.ThemeUtils

import com.brarelix.saveit.R

import kotlinx.android.synthetic.main.activity_update_app.*

class UpdateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar for the whole time this screen is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_update_app)

        /** Update */
        update.setTextColor(
            ColorStateList.valueOf(
                if (ThemeUtils.isDarkTheme(this)) Color.WHITE
                else update.currentTextColor
            )
        )
        // The listener casts its activity argument to UpdateActivity, so only this activity may be
        // passed.
        update.setOnClickListener(ButtonClickListener(UPDATE, this))

        /** Not Now */
        not_now.setOnClickListener(ButtonClickListener(NOT_NOW, this))

    }

}
