/*
 * Abstract base for page-transition animations, with static factories that each return a new
 * rollback, step-forward or fade-out instance. Subclasses implement start, which receives the
 * outgoing and incoming pages, along with layout and frame.
 */
package dgs.kiosks.sdk.ui.components;

import dgs.kiosks.sdk.ui.components.animations.FadeoutAnimation;
import dgs.kiosks.sdk.ui.components.animations.RollbackAnimation;
import dgs.kiosks.sdk.ui.components.animations.StepForwardAnimation;

public abstract class Animation {

	public static Animation getRollbackAnimation(){
		return new RollbackAnimation();
	}
	public static Animation getStepForwardAnimation(){
		return new StepForwardAnimation();
	}
	public static Animation getFadeoutAnimation(){
		return new FadeoutAnimation();
	}
	
	protected abstract void start(RaspuiPage from, RaspuiPage to);
	protected abstract void layout();
	protected abstract void frame();
}
