/*
 * Callback for a program chosen from a list, giving its day, program id and media cpid.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

public interface ProgramSelectListener {
    void onProgramSelected(int day, int programId, int mediaCpid);
}
