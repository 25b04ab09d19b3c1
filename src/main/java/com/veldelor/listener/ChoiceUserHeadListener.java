package com.veldelor.listener;

/** Where a new head picture comes from: 0 gallery, 1 camera. */
public interface ChoiceUserHeadListener {
	void choiceEquipment(int point);
}
