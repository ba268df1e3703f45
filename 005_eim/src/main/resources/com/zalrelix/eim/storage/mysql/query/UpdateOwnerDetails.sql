UPDATE eim_owner SET %_list_details% WHERE eim_owner_id = %_eim_owner_id%
