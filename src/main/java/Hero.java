/**
 * Chapter scripts: runStage0 … runStage7 are called by BattleMap.dispatchAction while the battle is
 * in state 3, one step a frame, with BattleMap.levelOffset as the script step.
 */
public class Hero {
	void runStage0() {}
	void runStage1() {}
	void runStage2() {}
	void runStage3() {}
	void runStage4() {}
	void runStage5() {}
	void runStage6() {}
	void runStage7() {}
}
