/**
 * Chapter scripts: runStage0 … runStage7 are called by BattleMap.runChapterScript every frame of
 * state 3. A chapter's opening ends in state 4 (the objective banner); its closing, once the
 * chapter is cleared, asks BattleMap for the next chapter through nextChapterPending. The last
 * chapter's closing returns to the title menu.
 */
public class Hero {
	void runStage0() { endScript(); }
	void runStage1() { endScript(); }
	void runStage2() { endScript(); }
	void runStage3() { endScript(); }
	void runStage4() { endScript(); }
	void runStage5() { endScript(); }
	void runStage6() { endScript(); }
	void runStage7() {
		if (BattleMap.instance.missionComplete) {
			BattleMap.instance.game.pendingAction = 1;
		} else {
			endScript();
		}
	}

	private void endScript() {
		if (BattleMap.instance.missionComplete) {
			BattleMap.nextChapterPending = true;
		} else {
			BattleMap.state = 4;
		}
	}
}
