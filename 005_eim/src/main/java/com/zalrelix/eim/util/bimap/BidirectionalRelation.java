/*
 * Keeps a many-to-many relation between two kinds of identities by storing each pair twice:
 * forward maps each uid1 to its uid2 targets, and backward maps each uid2 to its uid1 sources.
 * Each mutating method changes forward first and then mirrors the change in backward, so lookups
 * in either direction are single map reads instead of scans. When the shared checkSync flag is on,
 * checkSizes compares the pair counts of both directions around changes and throws if they differ.
 */
package com.zalrelix.eim.util.bimap;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMIdentify;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

/**
 * Maintain full bi-directional relations between two sets of UIDs
 *
 * <p><b>NOT Thread safe!</b></p>
 *
 * @see DirectedRelation
 */
public final class BidirectionalRelation <T1 extends EIMIdentify, T2 extends EIMIdentify> implements Relation {

    /**
     * Same value as DirectedRelation's flag, which follows the logger's LogCLDatabase tag; when
     * false, every consistency check below is skipped.
     */
    private static final boolean checkSync=DirectedRelation.checkSync;

    private final DirectedRelation forward;
    private final DirectedRelation backward;


    public  BidirectionalRelation (CollectionFactory cls,boolean strictNonNull){
        forward =new DirectedRelation (cls,strictNonNull);
        backward=new DirectedRelation (cls,strictNonNull);
    }

    private BidirectionalRelation (BidirectionalRelation copyFrom){
        this.forward    =copyFrom.forward.copy();
        this.backward   =copyFrom.backward.copy();
    }

    @Override
    public final void clear(){
        this.forward.clear();
        this.backward.clear();
    }


    /**
     * Both directions store each pair exactly once, so their total pair counts must match; e.g.
     * A->{x,y} forward gives x->{A}, y->{A} backward, and both have size 2.
     */
    private void checkSizes(){
        if (!checkSync) return;

        final int share1=forward .size();
        final int share2=backward.size();
        if (share1!=share2){
            throw new IllegalStateException("Unsynchronized relations sizes: "+share1+"!="+share2+":\n"+"\n\tRelation12:\n"+forward +"\n\tRelation21:\n"+backward);
        }
    }



    /** Add relationship */
    @Override
    public final void add (EIMIdentify uid1,EIMIdentify uid2) throws EIMExceptionContainer{
        checkSizes();
        // A duplicate pair makes forward throw before anything changes; if backward then fails,
        // the forward pair is removed again so both sides are equal before the
        // IllegalStateException.
        forward .add(uid1, uid2);

        try{
            backward.add(uid2,uid1);
        }catch(EIMExceptionContainer ex){
            this.forward.remove(uid1,uid2);

            throw new IllegalStateException("Unsynchronized relation on add: "+uid1+"->"+uid2+":\n"+this);
        }
        checkSizes();
    }


    /** Remove relationship. Return the new size of this uid1 */
    @Override
    public final int remove (EIMIdentify uid1,EIMIdentify uid2) throws EIMExceptionContainer{
        checkSizes();

        // rc is how many targets uid1 still has; e.g. with A->{x,y}, remove(A,x) returns 1, and a
        // following remove(A,y) returns 0 and drops A. A failure in backward re-adds the forward
        // pair.
        int rc=forward.remove(uid1, uid2);
        try{
            backward.remove(uid2,uid1);
        }catch(EIMExceptionContainer ex){
            forward.add(uid1, uid2);

            throw new IllegalStateException("Unsynchronized relation on remove: "+uid1+"->"+uid2+":\n"+this);
        }

        if (checkSync){
            checkSizes();
            final int rc2=countTargets((T1)uid1);
            if (rc!=rc2){
                if (DirectedRelation.logEnabled) EIMLogger.getInstance().traceErrFlagged(EIMLogger.LogModule.GLOBAL,"Unsynchronized relation: "+this,false);

                throw new IllegalStateException("Unsynchronized relation count: "+rc+"!="+rc2+" for "+uid1+":\n"+this);
            }
        }
        return rc;
    }

    /**
     * Remove all relationships for given uid1.
     *
     * <p><b>NOTE: the method would remove FROM side automatically</b></p>
     */
    @Override
    public Set removeAllFrom (EIMIdentify uid1) throws EIMExceptionContainer{
        // The returned set is uid1's former target set, already detached from forward, so it can
        // be iterated while the mirrored pairs are removed from backward.
        final Set rc=forward.removeAllFrom(uid1);

        for(Iterator it=rc.iterator();it.hasNext();){
            EIMIdentify uid_xx = (EIMIdentify) it.next();
            backward.remove(uid_xx,uid1);
        }
        return rc;
    }

    /**
     * Remove all relationships for given uid2.
     *
     * <p><b>NOTE: the method would remove TO side automatically</b></p>
     */
    @Override
    public Set removeAllTo (EIMIdentify uid2) throws EIMExceptionContainer{
        // Mirrors removeAllFrom with the directions swapped: backward yields every source of uid2,
        // and each source then loses uid2 in forward.
        final Set rc=backward.removeAllFrom(uid2);


        for(Iterator it=rc.iterator();it.hasNext();){
            EIMIdentify uid_xx = (EIMIdentify) it.next();

            forward.remove(uid_xx,uid2);
        }
        return rc;
    }


    @Override
    public Set<T1> getLeftKeys    (){               return forward. getLeftKeys   ();}

    /**
     * Backward's keys are exactly the uid2 values with at least one source, because emptied keys
     * are dropped; this avoids the union scan DirectedRelation needs.
     */
    @Override
    public Set<T2> getRightValues (){               return backward.getLeftKeys   ();}



    @Override
    public Enumeration enumerateTargets    (EIMIdentify uid1) throws EIMExceptionContainer{return forward. enumerateTargets   (uid1);}
    /**
     * The source-side queries read backward directly, so they cost one lookup rather than a pass
     * over all forward entries.
     */
    @Override
    public Enumeration enumerateSources    (EIMIdentify uid1) throws EIMExceptionContainer{return backward.enumerateTargets   (uid1);}
    @Override
    public Set         getTargets   (EIMIdentify uid1) throws EIMExceptionContainer{return forward. getTargets   (uid1);}
    @Override
    public Set         getSources   (EIMIdentify uid1) throws EIMExceptionContainer{return backward.getTargets   (uid1);}
    @Override
    public boolean     allMatch     (PairPredicate    pred            )         {return forward. allMatch     (pred);}


    @Override
    public void        requireRelated  (EIMIdentify uid1,EIMIdentify uid2) throws EIMExceptionContainer{        forward. requireRelated (uid1,uid2);}

    @Override
    public int        countTargets (EIMIdentify uid1)                         {return forward. countTargets (uid1);}

    @Override
    public int        countSources           (EIMIdentify uid1)                         {return backward.countTargets (uid1);}

    @Override
    public final int        size             (){checkSizes();return forward. size             ();}

    @Override
    public BidirectionalRelation   copy              (){return new BidirectionalRelation  (this);}



    @Override
    public String toString(){
        // size() runs checkSizes, so with checks on, printing throws while the two directions
        // disagree.
        if (this.size()<=0) return "<empty>";

        return "\n\tRelation12:\n"+forward +"\n\tRelation21:\n"+backward;
    }
}
