package com.zalrelix.eim.util.bimap;

import com.zalrelix.eim.model.EIMIdentify;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;
import java.util.Set;

/**
 * To-many relation between two sets of identified objects; each (t1, t2) pair is held at most
 * once.
 */
public interface Relation<T1 extends EIMIdentify,T2 extends EIMIdentify> {
    /**
     * Test applied to each stored pair by allMatch.
     */
    public static interface PairPredicate<T1,T2> {
         boolean    test        (final T1 t1,final T2 t2);
    }



    public        void clear        ();

    /**
     * Adding a pair that is already present is reported through EIMExceptionContainer, not
     * ignored.
     */
    public        void add       (final T1 t1,final T2 t2) throws EIMExceptionContainer;

    /**
     * Returns how many targets t1 still has after the removal; 0 means t1 is gone.
     */
    public        int  remove       (final T1 t1,final T2 t2) throws EIMExceptionContainer;

    /** NOTE: Use it with cautions in mixed loops/removes! */
    public        Set<T2> removeAllFrom   (final T1 t1)      throws EIMExceptionContainer;

    /** NOTE: Use it with cautions in mixed loops/removes! */
    public        Set<T1> removeAllTo     (final T2 t2)      throws EIMExceptionContainer;


    /**
     * Sources that currently have at least one target.
     */
    public        Set<T1>    getLeftKeys     ();

    public        Set<T2>    getRightValues  ();

    public        Enumeration<T2> enumerateTargets   (final T1 t1) throws EIMExceptionContainer;

    public        Enumeration<T1> enumerateSources   (final T2 t2) throws EIMExceptionContainer;

    public        Set<T2> getTargets   (final T1 t1) throws EIMExceptionContainer;

    public        Set<T1> getSources   (final T2 t2) throws EIMExceptionContainer;

    /**
     * Run assertion in all the pairs that current relationship holds
     *
     * @return TRUE if the given predicate holds true in all pairs of t1-t2
     */
    public boolean        allMatch     (final PairPredicate predicate);

    /**
     * Check if the given uids are related in TO-MANY relations from FROM->TO
     *
     * Will not add any entries
     *
     */
    public        void    requireRelated (final T1 t1,final T2 t2) throws EIMExceptionContainer;

    /** How many targets the given source is related to */
    public        int     countTargets (final T1 t1);

    /** How many sources the given target is related to */
    public        int     countSources (final T2 t2);

    /** How many relations are present (from1->many->to2) */
    public        int     size             ();

    /**
     * Independent relation holding the same pairs.
     */
    public        Relation   copy ();

}
