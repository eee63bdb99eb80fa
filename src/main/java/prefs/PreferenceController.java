package prefs;

/**
 * The preference controller a photo mode may hand out (MacroModule.getPreferenceController). The
 * modes return none yet and no member is called on it.
 */
public interface PreferenceController {
}
