package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.*;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.StateManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameRunner.class)
public class ScratchTest {
	@After
	public void stop() { GameHost.stop(); }

	static void p(Object o) { System.out.println("SCR " + o); }

	@Test
	public void explore() throws Exception {
		GameHost.start();
		for (int frame = 0; frame < 3000 && !(StateManager.getInstance().currentState instanceof GameScreen); frame++) {
			QuestManager quests = QuestManager.getInstance();
			if (quests != null && quests.getQuestById(24) != null) {
				quests.getQuestById(24).completed = true;
				quests.getQuestById(30).completed = true;
			}
			ShopMenuScreen notice = GameHost.open(ShopMenuScreen.class);
			if (notice != null && notice.running) GameHost.tapButton(notice, 13);
			else if (frame % 20 == 0 && StateManager.getInstance().currentState instanceof LevelState) GameHost.tap(640, 360);
			GameHost.frames(1);
		}
		GameHost.frames(30);
		p(GameHost.describe());
		p("tutorial " + QuestManager.getTutorialMode());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);
		p(GameHost.describe());
		p(GameHost.buttons());
		LinearLayout list = OfflineStoreScreen.getInstance().getItemList();
		for (int i = 0; i < list.children2.size(); i++) {
			MissionSlot s = (MissionSlot) list.getChild(i);
			java.lang.reflect.Field fx = MissionSlot.class.getDeclaredField("posX"); fx.setAccessible(true);
			java.lang.reflect.Field fy = MissionSlot.class.getDeclaredField("posY"); fy.setAccessible(true);
			p("pos " + fx.get(s) + "," + fy.get(s));
			p("card " + i + " item " + s.mission.tickCount + " at " + s.getX() + "," + s.getY() + " w " + s.getWidth() + " h " + s.getHeight());
		}
		int x = Integer.getInteger("cx", 300), y = Integer.getInteger("cy", 500);
		GameHost.drag(x, y, x, y - 400);
		GameHost.frames(10);
		p(GameHost.describe());
		p(GameHost.buttons());
		GameWorld w = CityManager.getInstance().currentCity;
		p("pending " + w.pendingBuilding + " " + (w.pendingBuilding == null ? null : w.pendingBuilding.getCurrentState()));
		com.solsatra.android.GAND.actor.Unit b = w.pendingBuilding;
		String cmds = System.getProperty("cmds", "");
		for (String c : cmds.split(";")) {
			String[] a = c.trim().split(" ");
			if (a[0].equals("site")) { float[] at = GameWorld.getCamera().worldToScreen(b.getX(), b.getY(), b.getZ()); int sx=(int)at[0], sy=(int)at[1];
				GameWorld.findTileAt(sx, sy); p("site at " + sx + "," + sy + " resolves " + GameWorld.tileX + "," + GameWorld.tileY + " b tile " + b.getTileX() + "," + b.getTileY());
				StringBuilder tl = new StringBuilder(); for (com.solsatra.android.GAND.board.BoardTile t : b.getMainComponent().tiles) tl.append(t == null ? "null " : t.coords[0] + "," + t.coords[1] + " h" + t.coords[5] + " "); p("tester tiles " + tl + " handler " + b.getMainComponent().handler + " levels " + com.solsatra.android.GAND.board.TileMap.getTileIndices());
				java.util.ArrayList<com.solsatra.android.GAND.listener.HitRegion>[] ww = w.flushWidgets(); for (int L = 0; L < 4; L++) p("layer " + L + " main " + ww[L].indexOf(b.getMainComponent()) + " body " + ww[L].indexOf(b.bodySprite) + " of " + ww[L].size()); for (int L = 0; L < 4; L++) for (Object o : ww[L]) if (((com.solsatra.android.GAND.listener.HitRegion) o).onTap(sx, sy, 10, 1)) { p("taker " + L + " " + o); } for (Object o : ww[0]) if (((com.solsatra.android.GAND.listener.HitRegion) o).onTap(sx, sy, 10, 1)) { p("first taker " + o); break; } GameHost.tap(sx, sy); GameHost.frames(20); p("after site tap " + b.getCurrentState() + " dialog " + DialogScreen.getInstance().running); }
			else if (a[0].equals("tap")) GameHost.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			else if (a[0].equals("frames")) GameHost.frames(Integer.parseInt(a[1]));
			else if (a[0].equals("drag")) GameHost.drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
			else if (a[0].equals("show")) { p("scale " + CityManager.getInstance().cityView.getScale() + " zoom2 " + CityManager.getInstance().cityView.zoom2); p("listener at " + ListenerScreen.getInstance().getX() + "," + ListenerScreen.getInstance().getY() + " res3 " + com.solsatra.android.GAND.accident.Resources2.getResourceAmount(3)); p(GameHost.describe()); p(GameHost.buttons()); w = CityManager.getInstance().currentCity; p("pending " + w.pendingBuilding + " " + (w.pendingBuilding == null ? null : w.pendingBuilding.getCurrentState())); }
		}
		p("end " + w.pendingBuilding + " state " + (w.pendingBuilding == null ? null : w.pendingBuilding.getCurrentState()));
	}
}
