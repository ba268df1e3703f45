package com.zalrelix.eim.model;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.picture.PictureProvider;
import com.zalrelix.eim.util.EIMCollectionUtil;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains a {@link Relation} between groups and users in which groups are {@link UidGroup}, while users are {@link UidUser}, and
 * a {@link Map} from users uid to {@link EIMUser}.
 * For every user stored in the {@link Relation}, {@link #usersByUid} must contain an {@link EIMUser} that has the same uid.
 */
final class GroupContactBindings extends AbstractContactList
{
	/** The bindings between a user uid and the uids of all the groups that the user belongs to. */
	private final Relation/*<UidUser, UidGroup>*/ bindings;
	/** All the group uids of this list. */
	private final Set<UidGroup> groupSet;
	/** {@link EIMUser} object corresponding to a user uid. */
	private final Map<UidUser, EIMUser> usersByUid;

	/**
	 * Constructs an instance given its data.
	 * @param usersByUid from user uid to user.
	 * @param groupSet set of group objects.
	 * @param bindingsBetweenUserAndGroup the relation between user uids and group uids.
	 * @param pictures store of user pictures for this instance.
	 */
	GroupContactBindings(final int listKind, final ContactListType listType, final Map/*<UidUser, EIMUser>*/ usersByUid, final Set/*<UidGroup>*/ groupSet,
								final Relation/*<UidUser, UidGroup>*/ bindingsBetweenUserAndGroup, final boolean skipDefaultGroup,
								final PictureProvider pictures, final PictureSource pictureSource, final IEIMFactoryObject factory)
	{
		super(listKind, listType, skipDefaultGroup, pictures, pictureSource, factory);

		// The collections are stored as passed, not copied, so later changes by the caller show
		// through in this list.
		this.usersByUid = usersByUid;
		this.groupSet = groupSet;
		this.bindings = bindingsBetweenUserAndGroup;
	}

	/**
	 * Checks that the given uid is found according to the state.
	 * @param uidUser the uid to check.
	 * @param stateExpected true if the user is expected to be part of the list, false otherwise.
	 * @throws NullPointerException if uid null.
	 * @throws EIMExceptionContainer if the uid is not found (state expected true), or found (state expected false).
	 */
	private void checkUser(final UidUser uidUser, final boolean stateExpected) throws NullPointerException, EIMExceptionContainer
	{
		if (null == uidUser)
			throw new NullPointerException("uidUser");

		// Presence is judged only by usersByUid, not by the relation. A matching state returns
		// silently, and any mismatch throws.
		final boolean foundUser = usersByUid.containsKey(uidUser);
		if (stateExpected == foundUser)
			;
		else if (true == foundUser)
			throw new EIMExceptionContainer(2, uidUser); // user found
		else
			throw new EIMExceptionContainer(1, uidUser); // user not found
	}

	/**
	 * Checks that the given group uid is found according to the state.
	 * @param uidGroup the group to check.
	 * @param stateExpected true if the group is expected to be part of the list, false otherwise.
	 * @throws NullPointerException if uid null.
	 * @throws EIMExceptionContainer if the uid is not found (state expected true), or found (state expected false).
	 */
	private void checkGroup(final UidGroup uidGroup, final boolean stateExpected) throws NullPointerException, EIMExceptionContainer
	{
		if (null == uidGroup)
			throw new NullPointerException("uidGroup");

		// Presence is judged only by groupSet, and a matching state returns silently.
		final boolean foundGroup = groupSet.contains(uidGroup);
		if (stateExpected == foundGroup)
			;
		else if (true == foundGroup)
			throw new EIMExceptionContainer(12, uidGroup); // group found
		else
			throw new EIMExceptionContainer(11, uidGroup); // group not found
	}

	/**
	 * Finds the group for the given group name.
	 * @param nameGroup the name of the group.
	 * @return the group if found, else null.
	 * @throws NullPointerException if the group name is null.
	 */
	private UidGroup findGroup(final String nameGroup)
	{
		if (null == nameGroup)
			throw new NullPointerException("nameGroup");

		// This is a linear scan by display name. If several groups share the name, the first one
		// in set iteration order wins. Null means no match.
		Iterator i = groupSet.iterator();
		while (i.hasNext())
		{
			final UidGroup uidGroup = (UidGroup)i.next();
			if (uidGroup.hasDisplayName(nameGroup))
				return uidGroup;
		}
		return null;
	}

	/**
	 * Finds a {@link UidGroup} for the given group name.
	 * @param nameGroup the name of the group to find.
	 * @return the group uid.
	 * @throws EIMExceptionContainer if the group is not found.
	 * @throws NullPointerException if the group name is null.
	 */
	private UidGroup requireGroup(final String nameGroup) throws EIMExceptionContainer
	{
		final UidGroup uidGroup = findGroup(nameGroup);
		if (null == uidGroup)
			throw new EIMExceptionContainer(11, nameGroup); // group not found
		else
			return uidGroup;
	}

	public int getGroupCount()
	{
		return groupSet.size();
	}

	public Enumeration<String> getGroups()
	{
		return EIMCollectionUtil.nameEnumeration(groupSet);
	}

	public int getGroupCountForContact(final String nameUser) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
	{
		final UidUser uidUser = factory.createUidUser(nameUser);
		checkUser(uidUser, true);

		// The user already passed checkUser. A known user bound to no group is treated as a broken
		// state and reported unchecked, not as a container error.
		final int count = bindings.countSources(uidUser);
		if (count <= 0)
			throw new IllegalStateException("No bindings for user " + uidUser);
		return count;
	}

	public Enumeration<String> getAllGroupsForContact(final String nameUser) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
	{
		final UidUser uidUser = factory.createUidUser(nameUser);
		checkUser(uidUser, true);

		return EIMCollectionUtil.nameEnumeration(bindings.enumerateSources(uidUser));
	}

	public int getContactCount()
	{
		return bindings.size();
	}

	public IContact[] getContacts()
	{
		final Collection/*<IContact>*/ contacts = new ArrayList();
		// The predicate always returns true, so every pair is visited. This yields one contact per
		// group and user pair, so a user in two groups appears twice.
		bindings.allMatch(new Relation.PairPredicate()
		{
			public boolean test(final Object uid1, final Object uid2)
			{
				final UidGroup uidGroup = (UidGroup)uid1;

				final UidUser uidUser = (UidUser)uid2;
				// This relies on the class invariant that every related user has an entry in
				// usersByUid. Without it, a null user reaches createContact.
				final EIMUser user = usersByUid.get(uidUser);
				final IContact contact = createContact(user, uidGroup);

				contacts.add(contact);
				return true;
			}
		});
		return (IContact[])contacts.toArray(new IContact[contacts.size()]);
	}

	public int getGroupContactCount(final String nameGroup) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
	{
		final UidGroup uidGroup = requireGroup(nameGroup);
		checkGroup(uidGroup, true);

		return bindings.countTargets(uidGroup);
	}

	public Enumeration<String> getContactsInGroup(final String nameGroup) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
	{
		final UidGroup uidGroup = requireGroup(nameGroup);
		checkGroup(uidGroup, true);

		return EIMCollectionUtil.nameEnumeration(bindings.enumerateTargets(uidGroup));
	}

	public IContact getContactInGroup(final String nameUser, final String nameGroup) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
	{
		final UidUser uidUser = factory.createUidUser(nameUser);
		// The group name is resolved before the user is checked, so a missing group is reported
		// ahead of a missing user.
		final UidGroup uidGroup = requireGroup(nameGroup);
		checkUser(uidUser, true);
		checkGroup(uidGroup, true);

		// The pair must be bound in the relation before a contact is built. Both existing
		// separately is not enough.
		bindings.requireRelated(uidGroup, uidUser);
		final EIMUser user = usersByUid.get(uidUser);
		return createContact(user, uidGroup);
	}

	/**
	 * Creates a contact from a user and a group uid.
	 * @param user is the user data.
 	 * @param uidGroup is the uid for the contact group.
	 * @return the contact created.
	 */
	private IContact createContact(final EIMUser user, final UidGroup uidGroup)
	{
		return createUserContact(listType, listKind.getType(), user, uidGroup, pictures, contactStore);
	}
}
