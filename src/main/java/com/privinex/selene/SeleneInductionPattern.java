/*
 * Lists the promotion variants that the induction dialog can show. Each constant bundles the
 * resource IDs for the title, messages, image and button, plus the URL and the analytics strings
 * that SeleneInductionUtil reads when it builds and handles the dialog. Constants override only
 * what they need. Anything not overridden falls back to the defaults at the end of the enum: a
 * blank title string, zero resource IDs and empty strings.
 */
package com.privinex.selene;

public enum SeleneInductionPattern {
	/**
	 * Serves two roles in startAppliIfNoneInduction: it is the already-installed prompt checked
	 * against the calendar package, and the fallback promotion outside the Japanese locale. It
	 * overrides neither event getter, so show and touch logging for it receive empty strings.
	 */
	PETATTO_INDUCTION_PATTERN{
		@Override
		public int getInductionTitle(){
			return R.string.petatto_title;
		}
		@Override
		public int getAppliStartMainMessage(){
			return R.string.petatto_txt_insatalled;
		}
		@Override
		public int getInductionMainMessage(){
			return R.string.petatto_txt;
		}
		@Override
		public int getInductionMainImage(){
			return R.drawable.peta_pr;
		}
		@Override
		public int getInductionButtonText(){
			return R.string.petatto_btn;
		}
		@Override
		public String getFoxUrl(){
			return SeleneInductionUtil.petattoMarketUrl;
		}
	},
	/**
	 * The only constant that overrides getTouchEventTag, so it is the only one whose button click
	 * stores a non-empty key through recordTouchEvent.
	 */
	YCAL_INDUCTION_PATTERN_A{
		@Override
		public int getInductionTitle(){
			return R.string.induction_title;
		}
		@Override
		public int getAppliStartMainMessage(){
			return R.string.ycal_txt_insatalled;
		}
		@Override
		public int getInductionMainMessage(){
			return R.string.ycal_txt_pattern_a;
		}
		@Override
		public int getInductionMainImage(){
			return R.drawable.selene_ycal_pattern_a;
		}
		@Override
		public int getInductionButtonText(){
			return R.string.ycal_btn;
		}
		@Override
		public String getShowEvent(){
			return SeleneInductionUtil.ycalPatternAShowEvent;
		}
		@Override
		public String getTouchEvent(){
			return SeleneInductionUtil.ycalPatternATouchEvent;

		}
		@Override
		public String getFoxUrl(){
			return SeleneInductionUtil.ycalPatternAFoxUrl;
		}
		@Override
		public String getTouchEventTag(){
			return "BANNER_ENDING_TOUCH_TIMING";
		}
	},
	YCAL_INDUCTION_PATTERN_B{
		@Override
		public int getInductionTitle(){
			return R.string.induction_title;
		}
		@Override
		public int getAppliStartMainMessage(){
			return R.string.ycal_txt_insatalled;
		}
		@Override
		public int getInductionMainMessage(){
			return R.string.ycal_txt_pattern_b;
		}
		@Override
		public int getInductionMainImage(){
			return R.drawable.selene_ycal_pattern_b;
		}
		@Override
		public int getInductionButtonText(){
			return R.string.ycal_btn;
		}
		@Override
		public String getShowEvent(){
			return SeleneInductionUtil.ycalPatternBShowEvent;
		}
		@Override
		public String getTouchEvent(){
			return SeleneInductionUtil.ycalPatternBTouchEvent;
		}
		@Override
		public String getFoxUrl(){
			return SeleneInductionUtil.ycalPatternBFoxUrl;
		}
	},
	/**
	 * Combines the other two patterns: pattern B's message with pattern A's image. It uses the
	 * generic selene show and touch events instead of the ycal-specific ones.
	 */
	YCAL_INDUCTION_PATTERN_C{
		@Override
		public int getInductionTitle(){
			return R.string.induction_title;
		}
		@Override
		public int getAppliStartMainMessage(){
			return R.string.ycal_txt_insatalled;
		}
		@Override
		public int getInductionMainMessage(){
			return R.string.ycal_txt_pattern_b;
		}
		@Override
		public int getInductionMainImage(){
			return R.drawable.selene_ycal_pattern_a;
		}
		@Override
		public int getInductionButtonText(){
			return R.string.ycal_btn;
		}
		@Override
		public String getShowEvent(){
			return SeleneInductionUtil.seleneShowEvent;
		}
		@Override
		public String getTouchEvent(){
			return SeleneInductionUtil.seleneTouchEvent;
		}
		@Override
		public String getFoxUrl(){
			return SeleneInductionUtil.ycalPatternCFoxUrl;
		}
	};
	/**
	 * Defaults for constants that do not override these methods. SeleneInductionUtil passes every
	 * returned value straight to the dialog setters, the logger or the event store without
	 * checking it.
	 */
	public int getInductionTitle(){
		return R.string.blank;
	}
	public int getAppliStartMainMessage(){
		return 0;
	}
	public int getInductionMainMessage(){
		return 0;
	}
	public int getInductionMainImage(){
		return 0;
	}
	public int getInductionButtonText(){
		return 0;
	}
	public String getShowEvent(){
		return "";
	}
	public String getTouchEvent(){
		return "";
	}
	public String getFoxUrl(){
		return "";
	}
	/**
	 * Only pattern A returns a non-empty tag, so for every other pattern recordTouchEvent saves
	 * under the empty key.
	 */
	public String getTouchEventTag(){
		return "";
	}
}
