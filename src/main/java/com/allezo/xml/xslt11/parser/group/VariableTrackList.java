/*
 * Holds one VariableTrack per distinct variable as a singly linked chain in first-seen order, and
 * runs each phase over every track in that order. Counting must run before the build phase,
 * because each track only builds when its cached count is positive.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.Variable;

import java.util.List;

class VariableTrackList
{
    /**
     * Finds the track for var by a linear identity search; when none exists, a new one is created
     * and appended at the tail, so a variable never gets two tracks.
     */
    public VariableTrack get( Variable var )
    {
        VariableTrack track;
        if ( head_ == null )
            return head_ = new VariableTrack( null, var );
        track = head_;
        while ( !track.covers( var ) )
        {
            if ( track.next() == null )
                return new VariableTrack( track, var );
            track = track.next();
        }
        return track;
    }

    public int countGroupEvalCandidates( Block block, int length )
    {
        int total = 0;
        VariableTrack track = head_;
        while ( track != null )
        {
            // The sum is taken over the tracks' cached counts, which later gate each track's build
            // step.
            total += track.countGroupEvalCandidates( block, length );
            track = track.next();
        }
        return total;
    }

    public void createGroupEvalTemplates( Block block, SlotFactory slotFactory,
                                            EvaluationList list,
                                            List groupEvalTemplates )
    {
        VariableTrack track = head_;
        while ( track != null )
        {
            // A track hands back null when it built nothing or when it spliced its traversal into
            // the template chain itself, and that null is passed to list.add unchanged.
            list.add(
                track.createGroupEvalTemplate( block, slotFactory, groupEvalTemplates ) );
            track = track.next();
        }
    }

    public void createExpressions( SlotFactory slotFactory )
    {
        VariableTrack track = head_;
        while ( track != null )
        {
            track.createExpressions( slotFactory );
            track = track.next();
        }
    }

    private VariableTrack head_ ;
}
