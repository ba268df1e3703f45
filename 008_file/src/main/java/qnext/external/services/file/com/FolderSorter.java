/*
 * Orders FolderVirtual entries for a listing: the back folder first, the search folder next, then
 * files kept apart from folders, then by one chosen column. Each compare call casts both arguments
 * to FolderVirtual, so a list holding any other type fails with ClassCastException. The ascending
 * flag and the sort field are fixed at construction. The name, extension and status branches write
 * their keys into the firstKey and secondKey fields, and the last lines of compare read them back;
 * the size and date branches return directly.
 */
package qnext.external.services.file.com;

import java.util.Comparator;

final class FolderSorter
                implements Comparator
                {

                    /**
                     * Flips every ordering step in compare, including which side files land on
                     * relative to folders, not only the column order.
                     */
                    private final boolean ascending;
                    /**
                     * The branches in compare test exactly the values 0 to 4 listed below.
                     */
                    private int sortField = 0;
                    /**
                     * These hold the two lower-cased names or extensions, or the raw status
                     * messages, from the current compare call until the final comparison; they
                     * carry no meaning between calls.
                     */
                    private String firstKey;
                    private String secondKey;

                    //sort field: 0 = name, 1 = size, 2 = date, 3 = extension, 4 = status

                    FolderSorter(final boolean inAscending, final int sortField)
                                    {
                                    this.ascending = inAscending;
                                    this.sortField = sortField;
                                    }

                    /**
                     * The back-folder and search-folder checks test item1 before item2, so they
                     * decide the result as soon as either side matches.
                     */
                    public final int compare(final Object item1, final Object item2)
                                    {
                                    //** virtual back folder always comes first */

                                    if (((FolderVirtual) item1).isBackFolder())
                                                    return -1;
                                    if (((FolderVirtual) item2).isBackFolder())
                                                    return 1;

                                    //** search folder comes directly under the virtual back folder */
                                    if (((FolderVirtual) item1).isSearchFolder())
                                                    return -1;
                                    if (((FolderVirtual) item2).isSearchFolder())
                                                    return 1;

                                    final boolean isFile1;
                                    final boolean isFile2;

                                    // Removed files count as files here, so they stay in the file
                                    // group rather than mixing with folders.
                                    isFile1 = ((FolderVirtual) item1).isFile()
                                    || ((FolderVirtual) item1).isRemovedFile();
                                    isFile2 = ((FolderVirtual) item2).isFile()
                                    || ((FolderVirtual) item2).isRemovedFile();

                                    //** put files together regardless the sort sequence
                                    if (!isFile2 && isFile1 && this.ascending) //ascending
                                                    return -1;
                                    if (!isFile1 && isFile2 && this.ascending)
                                                    return 1;

                                    // In descending order, a file against a folder gives 1, so
                                    // folders are listed first; in ascending order the two checks
                                    // above put files first.
                                    if (!isFile2 && isFile1 && !this.ascending) //descending
                                                    return 1;
                                    if (!isFile1 && isFile2 && !this.ascending) //descending
                                                    return -1;

                                    // Names and extensions are compared in lower case, so "Readme"
                                    // and "readme" tie; status messages at sortField 4 keep their
                                    // case.
                                    if(this.sortField == 0) //COLUMN_SORT_NAME
                                                    {
                                                    //** input the two names for comparison */
                                                    this.firstKey = ((FolderVirtual) item1).getVirtualName().toLowerCase();
                                                    this.secondKey = ((FolderVirtual) item2).getVirtualName().toLowerCase();
                                                    }
                                    else if(this.sortField == 1) //COLUMN_SORT_SIZE
                                                    {
                                                    //** input the two file sizes for comparison */
                                                    this.firstKey = Long.toString(((FolderVirtual) item1).getFileSize());
                                                    this.secondKey = Long.toString(((FolderVirtual) item2).getFileSize());

                                                    // The size branch returns directly; the keys set just
                                                    // above are not used here. With ascending true, sizes
                                                    // 10 against 20 give 1, so larger files come first.
                                                    // Equal sizes give 0, as the sort's contract needs.
                                                    if (((FolderVirtual) item1).getFileSize() == ((FolderVirtual) item2).getFileSize())
                                                                    return 0;
                                                    boolean swap = ((FolderVirtual) item1).getFileSize()
                                                                    > ((FolderVirtual) item2).getFileSize();

                                                    if (this.ascending)
                                                                    swap = !swap;

                                                    if (swap)
                                                                {
                                                                return 1;
                                                                }
                                                    return -1;
                                                    }
                                    else if(this.sortField == 2) //COLUMN_SORT_DATE
                                                    {
                                                    //** input the two file dates for comparison */
                                                    this.firstKey = Long.toString(((FolderVirtual) item1).getFileDate());
                                                    this.secondKey = Long.toString(((FolderVirtual) item2).getFileDate());

                                                    final long date1 = ((FolderVirtual) item1).getFileDate();
                                                    final long date2 = ((FolderVirtual) item2).getFileDate();
                                                    if (date1 == date2)
                                                                    return 0;
                                                    // Dates follow the same rule as sizes: with
                                                    // ascending true, date1 5 against date2 9 makes
                                                    // (false != true) true, so 1 is returned and the
                                                    // later date comes first; equal dates give 0.
                                                    return ((date1 > date2) != this.ascending) ? 1 : -1;
                                                    }
                                    else if(this.sortField == 3) //Extension
                                                            {
                                                            //** input the two extensions for comparison */
                                                            this.firstKey = ((FolderVirtual) item1).getExtension().toLowerCase();
                                                            this.secondKey = ((FolderVirtual) item2).getExtension().toLowerCase();
                                                            }
                                    else if(this.sortField == 4) //Status
                                                            {
                                                            //** input the two status messages for comparison */
                                                            this.firstKey = ((FolderVirtual) item1).getStatusMessage();
                                                            this.secondKey = ((FolderVirtual) item2).getStatusMessage();
                                                            }

                                    // With ascending true the operands are swapped, so for item1
                                    // "a" and item2 "b" the call is "b".compareTo("a"), which is
                                    // positive and lists "b" first, matching the larger-first
                                    // order of the size and date branches.
                                    if (this.ascending)
                                                    return this.secondKey.compareTo(this.firstKey);
                                    else
                                                    return this.firstKey.compareTo(this.secondKey);
                                    }//compare()
                    }//class
