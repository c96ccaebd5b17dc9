/*
 * Playlist entry model that loads the library item its fileid column points to, so an entry
 * resolves to the stored file.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPlaylistItemBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamPlaylistItem extends AamPlaylistItemBase {

	@Assoc(fkHere = "fileid")
	protected AamLibraryItem aamLibraryItem;
}
