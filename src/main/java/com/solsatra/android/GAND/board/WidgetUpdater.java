/*
 * Keeps a list of widgets tied to one game entity and, on each updateAll call, feeds every widget
 * the entity's current position and half its bounds height through onFrame, in the order the
 * widgets were added.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;

import java.util.ArrayList;

public final class WidgetUpdater {

  private GameEntity entity;
  public ArrayList<GroupNode> widgets = new ArrayList<>();

  public WidgetUpdater(GameEntity entity) {
    this.entity = entity;
  }

  public final void add(GroupNode groupNode) {
    this.widgets.add(groupNode);
  }

  /**
   * Each widget is given the entity's position and half its bounds height, so the entity must be a
   * Unit.
   */
  public final void updateAll() {
    int size = this.widgets.size();
    for (int i = 0; i < size; i++) {
      this.widgets.get(i).onFrame(((Unit) this.entity).getX(), ((Unit) this.entity).getY(), this.entity.getBoundsHeight() / 2.0f);
    }
  }

  /**
   * Removes only the first matching entry, so a widget added twice stays listed once.
   */
  public final void remove(GroupNode groupNode) {
    this.widgets.remove(groupNode);
  }

  public final boolean contains(GroupNode groupNode) {
    return this.widgets.contains(groupNode);
  }
}
