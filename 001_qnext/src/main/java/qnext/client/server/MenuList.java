package qnext.client.server;

import java.util.ArrayList;

/**
 * The peer node menus of the loaded services, in the order they were loaded.
 */
public class MenuList extends ArrayList {

   private static final long serialVersionUID = 1L;

}
