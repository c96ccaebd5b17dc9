/*
 * Playlist model whose items are every playlist item row with playlistid equal to this id,
 * starting as an empty list.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPlaylistBase;

import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamPlaylist extends AamPlaylistBase {

	@Assoc(fkThere = "playlistid=id")
	protected List<AamPlaylistItem> items = new ArrayList<>();
}
