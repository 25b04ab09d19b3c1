package com.veldelor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/** A grade group row of ChoiceGradeAdapter. */
class ChoiceGradeGroupHolder {
	TextView groupTitle;
	ImageView groupIsCheck;
}
