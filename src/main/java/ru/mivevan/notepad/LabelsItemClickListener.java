/*
 * Item click handler for the labels list whose onItemClick body is empty, so tapping a row does
 * nothing.
 */
package ru.mivevan.notepad;

import android.view.View;
import android.widget.AdapterView;

public final class LabelsItemClickListener implements AdapterView.OnItemClickListener {
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

  }
}
