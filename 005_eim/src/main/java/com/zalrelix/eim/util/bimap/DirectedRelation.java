/*
 * Stores a one-to-many mapping from uid1 keys to sets of uid2 targets in a single map, with the
 * map and sets built by the supplied CollectionFactory. Adds create a key's set on first use, and
 * removals drop any key whose set becomes empty, so every stored key has at least one target;
 * lookups that find an empty set throw IllegalStateException. Forward queries are single map
 * reads, while source-side queries scan all entries. BidirectionalRelation pairs two instances to
 * make both directions cheap.
 */
package com.zalrelix.eim.util.bimap;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMIdentify;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.util.EIMCollectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>An "to-many" key->Set{keys} relations between two sets of objects.
 * <p>
 * Think of table A.uids1 <-> B.uids2
 *
 * <p><b>NOT Thread safe!</b></p>
 *
 * @see BidirectionalRelation
 */
public final class DirectedRelation <T1 extends EIMIdentify,T2 extends EIMIdentify> implements Relation{

    /**
     * Read once when the class loads, from the logger's LogCLDatabase tag with false as default;
     * it turns on both trace logging and the extra count checks.
     */
    static  final boolean logEnabled  = EIMLogger.getInstance().getTagFlag("LogCLDatabase", false);
    static  final boolean checkSync   = logEnabled;


    /**
     * Only add consults this flag.
     */
    private final boolean           strict;
    private final CollectionFactory factory;
    /**
     * Invariant: no key maps to an empty set, and each set holds distinct targets.
     */
    private final Map<T1,Set<T2>>   relations;


    /** @see CollectionFactory */
    public  DirectedRelation (CollectionFactory cls,boolean strictNonNull){
        this.strict      = strictNonNull;
        this.factory     = cls  ;
        this.relations   = cls.newMap (4);
    }

    /** Copy constructor. */
    private DirectedRelation (DirectedRelation copyFrom){
        this.strict      = copyFrom.strict;
        final int width  = copyFrom.relations.size();

        this.factory     = copyFrom.factory;
        this.relations   = copyFrom.factory.newMap (width);

        // Each target set is rebuilt as a new set, so adding or removing pairs in the copy leaves
        // the original's sets unchanged; the ids themselves are shared.
        for (Iterator it=copyFrom.relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me  = (Map.Entry   ) it.next();
            final Set<T2> source  = (Set<T2>) me.getValue();
            final Set<T2> targets = factory.newSet (source.size());
            targets.addAll(source);
            relations.put((T1) me.getKey (), targets);
        }
    }

    @Override
    public final void clear(){
        this.relations.clear();
    }

    private Set<T2> getOrCreateTargets (final T1 uid1){
        Set<T2> targets=relations.get(uid1);
        // A new set is stored before the caller adds to it; since adding to an empty set always
        // succeeds, this never leaves an empty set behind.
        if (null==targets){
            targets=factory.newSet (4);
            this.relations.put(uid1,targets);
        }
        return targets;
    }

    private Set<T2> getExistingTargets (final T1 uid1) throws EIMExceptionContainer{
        Set<T2> targets=relations.get(uid1);
        // An unknown uid1 is reported as an EIMExceptionContainer with code 23, while an empty set
        // breaks the stored-keys invariant and is an IllegalStateException.
        if (null==targets) throw new EIMExceptionContainer(23,uid1,null);
        if (0>=targets.size()) throw new IllegalStateException("Empty relation key"+uid1);
        return targets;
    }

    /** Add relationship ONLY */
    @Override
    public final void add (EIMIdentify _uid1,EIMIdentify _uid2) throws EIMExceptionContainer{
        if (strict){
            if (null==_uid1) throw new NullPointerException("uid1");
            if (null==_uid2) throw new NullPointerException("uid2");
        }
        final T1 uid1=(T1)_uid1;
        final T2 uid2=(T2)_uid2;

        final Set<T2> targets=getOrCreateTargets(uid1);
        // Set.add returns false when uid2 is already a target; this is reported as code 22 with
        // the relation unchanged.
        if (false==targets.add(uid2)) throw new EIMExceptionContainer(22,uid1,uid2);
        if (logEnabled) log("Add relation: "+uid1+"->"+uid2);
    }


    /** Remove relationship. Return the new size of this uid1 */
    @Override
    public final int remove (final EIMIdentify _uid1,final EIMIdentify _uid2) throws EIMExceptionContainer{
        final T1 uid1=(T1)_uid1;
        final T2 uid2=(T2)_uid2;

        // Code 23 when uid1 has no targets, code 21 when it has targets but not uid2.
        final Set<T2> targets=getExistingTargets(uid1);
        if (false==targets.remove(uid2)) throw new EIMExceptionContainer(21,uid1,uid2);
        if (logEnabled) log("Remove relation: "+uid1+"->"+uid2);

        final int rc=targets.size();
        // Dropping the emptied key keeps the invariant and makes countTargets report 0, which is
        // what the check below expects.
        if (rc<=0){//empty relation
            relations.remove(uid1);
            if (logEnabled) log("Remove empty relation for : "+ uid1);
        }
        
        if (checkSync){
            final int rc2=this.countTargets(uid1);
            if (rc!=rc2){
                if (logEnabled) EIMLogger.getInstance().traceErrFlagged(EIMLogger.LogModule.GLOBAL,"Unsynchronized relation: "+this,false);

                throw new IllegalStateException("Unsynchronized relation count: "+rc+"!="+rc2+" for "+uid1);
            }
        }
        return rc;
    }


    /**
     * Remove all relationships for given uid1.
     *
     * NOTE: use it with caution in mixed loop/delete combos!
     */
    @Override
    public Set removeAllFrom (       EIMIdentify  _uid1) throws EIMExceptionContainer{
        final T1 uid1=(T1)_uid1;

        // Returns the removed set object itself, so the relation no longer references it; an
        // unknown uid1 throws code 23.
        final Set rc=relations.remove(uid1);
        if (null==rc) throw new EIMExceptionContainer(23,uid1,null);
        if (logEnabled) log("Remove all relations for : "+uid1);
        return rc;
    }


    /**
     * Remove all relationships for given uid2.
     *
     * NOTE: use it with caution in mixed loop/delete combos!
     */
    @Override
    public Set removeAllTo (       EIMIdentify  _uid2) throws EIMExceptionContainer{
        final T2 uid2=(T2)_uid2;
        // Unlike removeAllFrom, a uid2 with no sources yields an empty set rather than an
        // exception.
        final Set rc=factory.newSet (2);

        for (Iterator it=relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me  = (Map.Entry   ) it.next();

            final Set   targets = (Set)     me.getValue();
            final T1    uid1    = (T1)      me.getKey();

            if (true==targets.remove(uid2)){
                rc.add(uid1);
                if (logEnabled) log("Remove relation: "+uid1+"->"+uid2);
            }
            // Iterator.remove drops the emptied entry without disturbing the ongoing iteration;
            // e.g. A->{x}, B->{x,y} with uid2 x returns {A,B} and leaves only B->{y}.
            if (0>=targets    .size()) {
                it.remove();
                if (logEnabled) log("Remove empty relation: "+uid1);
            }
        }
        return rc;
    }


    @Override
    public Set<T1> getLeftKeys(){
        // A view of the map's keys, so it changes as relations are added or removed.
        return relations.keySet();
    }

    @Override
    public Set<T2> getRightValues(){
        // Builds a new set on each call, and duplicate targets collapse; e.g. A->{x,y}, B->{y}
        // gives {x,y}.
        final Set rc=factory.newSet (2);

        for (Iterator<Set<T2>>it=relations.values().iterator();it.hasNext();){
            final Set<T2> targets = (Set)     it.next();
            rc.addAll(targets);
        }
        return rc;
    }

    /**
     * NOTE: use it with cautions in mixed loops/removes!
     */
    @Override
    public Enumeration enumerateTargets (EIMIdentify _uid1) throws EIMExceptionContainer{
        final T1 uid1=(T1)_uid1;

        final Set<T2> targets=relations.get(uid1);
        // Unknown keys give an empty enumeration; otherwise the enumeration walks the stored set
        // itself, so changing uid1's targets during it can break the iteration.
        if (null==targets) return EIMCollectionUtil.emptyEnumeration();
        if (0>=targets.size()) throw new IllegalStateException("Empty relation key"+uid1);

        return Collections.enumeration(targets);
    }

    /**
     * NOTE: use it with cautions in mixed loops/removes!
     */
    @Override
    public Enumeration enumerateSources (EIMIdentify _uid2){
        final T2 uid2=(T2)_uid2;
        if (relations.size()<=0) return EIMCollectionUtil.emptyEnumeration();

        // Scans every key and collects those whose targets contain uid2, costing one contains
        // check per key.
        Collection rc=factory.newSet (8);

        for (Iterator it=relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me  = (Map.Entry   ) it.next();

            final Set   targets = (Set)     me.getValue();
            final T1    uid1    = (T1)      me.getKey();

            if (true==targets.contains(uid2)){
                rc.add(uid1);
            }
        }
        return Collections.enumeration(rc);
    }

    @Override
    public Set getTargets (EIMIdentify _uid1) throws EIMExceptionContainer{
        final T1 uid1=(T1)_uid1;
        final Set<T2> targets=relations.get(uid1);
        // Unknown keys get an immutable empty set; known keys get the stored set itself, not a
        // copy.
        if (null==targets) return Collections.emptySet();
        if (0>=targets.size()) throw new IllegalStateException("Empty relation key"+uid1);

        return targets;
    }

    @Override
    public Set getSources (EIMIdentify _uid2){
        final T2 uid2=(T2)_uid2;
        if (relations.size()<=0) return Collections.emptySet();

        Set rc=factory.newSet (8);

        for (Iterator it=relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me  = (Map.Entry   ) it.next();

            final Set   targets = (Set)     me.getValue();
            final T1    uid1    = (T1)      me.getKey();

            if (true==targets.contains(uid2)){
                rc.add(uid1);
            }
        }
        return rc;
    }

    @Override
    public boolean allMatch (final PairPredicate predicate){
        // Stops at the first pair the predicate rejects; an empty relation matches vacuously.
        if (relations.size()<=0) return true;

        for (Iterator it=relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me  = (Map.Entry   ) it.next();

            final T1    uid1    = (T1)      me.getKey();
            final Set   targets = (Set)     me.getValue();

            for (Iterator tit=targets.iterator();tit.hasNext();){
                final T2 uid2=(T2)tit.next();
                if (false==predicate.test(uid1,uid2)){
                    return false;
                }
            }
        }
        return true;
    }

    /** Check if the given uids are related in TO-MANY relations from FROM->TO */
    @Override
    public void requireRelated (EIMIdentify _uid1,EIMIdentify _uid2) throws EIMExceptionContainer{
        final T1 uid1=(T1)_uid1;
        final T2 uid2=(T2)_uid2;

        // Code 23 when uid1 is unknown, code 21 when it is known but not related to uid2.
        if (false==getExistingTargets(uid1).contains(uid2)) throw new EIMExceptionContainer(21,uid1,uid2);
    }

    @Override
    public final int    countTargets   (EIMIdentify _uid1) {
        final T1 uid1=(T1)_uid1;

        final Set<T2> targets=relations.get(uid1);
        // Unknown keys count as 0; a stored empty set breaks the invariant and throws.
        if (null==targets)        return 0;
        if (0   ==targets.size()) throw new IllegalStateException("Empty relation list for "+uid1);
        return targets.size();
    }

    @Override
    public final int  countSources   (EIMIdentify _uid2){
        if (relations.size()<=0) return 0;
        final T2 uid2=(T2)_uid2;

        int      rc=0;
        for (Iterator it    =relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me      = (Map.Entry) it.next();
            final Set       targets = (Set)     me.getValue();

            // Each key counts at most once because its targets form a set.
            if (true==targets.contains(uid2)) rc++;
        }
        return rc;
    }

    @Override
    public final int  size               (){
        if (relations.size()<=0) return 0;

        // Sums the set sizes, so the result is the number of pairs, not keys; e.g. A->{x,y},
        // B->{y} gives 3.
        int rc=0;
        for (Iterator<Set<T2>> it=relations.values().iterator();it.hasNext();){
            Set<T2> set = it.next();
            rc+=set.size();
        }
        return rc;
    }


    @Override
    public DirectedRelation   copy              (){return new DirectedRelation (this);}



    @Override
    public String toString(){
        if (relations.size()<=0) return "<empty>";
        // With logging off, only the key count is printed, e.g. Size=2 for the example above, not
        // the pair count.
        if (false==checkSync && false==logEnabled) return "Size="+relations.size();

        // Otherwise prints one line per key: tab-indented key, colon, then comma-separated
        // targets, with no trailing newline.
        final StringBuilder sb=new StringBuilder(relations.size()*32);

        for (Iterator it=relations.entrySet().iterator();it.hasNext();){
            final Map.Entry me   = (Map.Entry   ) it.next();
            final Set       set  = (Set)    me.getValue();

            sb.append("\t\t").append(me.getKey()).append(": ");
            for (Iterator sit=set.iterator();sit.hasNext();){
                sb.append(sit.next());
                if (sit.hasNext()){
                    sb.append(',');
                }
            }
            if (it.hasNext()){
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * All trace messages go to the GLOBAL module at info level.
     */
    private static final void log(String msg){ EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.GLOBAL,msg);}
}
