package com.brarelix.saveit.utils.ui

/** The image viewer's name for the pager that drops the pinch's touch errors. */
typealias HackyViewPager = PhotoViewPager
