package filter;

/**
 * The colour filter controller a photo mode may hand out (MacroModule.getFilterController). The
 * modes return none yet and no member is called on it.
 */
public interface FilterController {
}
