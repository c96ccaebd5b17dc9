/*
 * Turns stored library items into AudioFiles responses, either all at once or for one id, inside a
 * read-only transaction. getAudioFiles loads every library once into an id map and passes it to
 * file2Json, while getOneAudioFile passes null so that file2Json looks up the single library
 * itself.
 */
package com.dortedex.aam.admin.operationalapi.audiofiles;

import static java.util.stream.Collectors.toMap;
import static org.springframework.http.HttpStatus.NOT_FOUND;

import com.dortedex.aam.admin.db.model.base.AamLibraryBase;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Transactional(readOnly = true)
public class AudioFilesService {
	
	private final AamLibraryItemDao aamLibraryItemDao;
	private final AamLibraryDao aamLibraryDao;
	
	/**
	 * Splits the stored path at its last slash or backslash into name and folder, e.g.
	 * "Closing\end.mp3" gives name "end.mp3" and path "/Closing/", while a null path gives name ""
	 * and path "/".
	 */
	AudioFiles file2Json(Map<Integer,AamLibrary> lib_map, AamLibraryItem item) {
		String path = (item.getPath() == null) ? "" : item.getPath(); 
		int slashIndex = path.lastIndexOf("/");
		int backslashIndex = path.lastIndexOf("\\");
		if (slashIndex < backslashIndex) {
			slashIndex = backslashIndex;
		}
		
		String name;
		// A separator at index 0 also lands in the else branch, so "/end.mp3" keeps the whole
		// string as the name and the folder becomes "/".
		if (slashIndex > 0) {
			name = path.substring(slashIndex + 1);
			path = path.substring(0, slashIndex).replace('\\', '/');
		} else {
			name = path;
			path = "";
		}
		
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		
		AamLibrary lib = null;
		if (item.getLibraryid() != null) {
			if (lib_map == null) {
				lib = aamLibraryDao.findById(item.getLibraryid()).orElse(null);
			} else {
				lib = lib_map.get(item.getLibraryid());
			}
		}
		
		// Length keeps whole milliseconds only, so a duration of 35613 becomes 35.613, and an item
		// with no library found gets an empty library name.
		return AudioFiles.builder()
				.id(Integer.toString(item.getId()))
				.name(name)
				.path(path)
				.library((lib == null) ? "" : lib.getName())
				.length(item.getDuration().intValue() / 1000.0)
				.build();
	}
	
	public List<AudioFiles> getAudioFiles() {
		List<AamLibrary> libs = aamLibraryDao.findAll();
		// toMap throws IllegalStateException if two libraries share an id.
		Map<Integer,AamLibrary> map = libs.stream()
				.collect(toMap(AamLibraryBase::getId, Function.identity()));
		
		List<AamLibraryItem> aamLibraryItems = aamLibraryItemDao.getAll();
		return aamLibraryItems.stream()
				.map(item -> file2Json(map, item))
				.toList();
	}

	public AudioFiles getOneAudioFile(Integer audioFileId) {
		AamLibraryItem item = aamLibraryItemDao.findById(audioFileId);
		// A missing item is reported as an AxisErrorException carrying HTTP 404.
		if (item == null) {
			throw new AxisErrorException(
					new AxisErrorResponse("Audio file with id:'" + audioFileId + "' not found.", NOT_FOUND)
			);
		}
		
		return file2Json(null, item);
	}

}
