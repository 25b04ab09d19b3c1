package com.veldelor.adapter;

import android.widget.TextView;

/** A grade row of ChoiceGradeAdapter. */
class ChoiceGradeItemHolder {
	TextView chlidTitle;
}
