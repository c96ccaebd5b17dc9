/*
 * Maps REST endpoints under /webapi/v1/libraries onto LibraryService: listing libraries and their
 * files, recursive search, file download and upload, directory creation, streamed batch deletion,
 * ID acquisition for file paths, and URL items. Each handler takes the library ID from the path,
 * lets bean validation reject bad arguments and makes one service call, except upload, which makes
 * one per file. It then wraps the result in SingleWrapper or PagedListWrapper; download returns a
 * ResponseEntity and batch delete returns a Flux instead. The controller keeps no state besides
 * the injected service.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.library;

import com.dortedex.aam.admin.api.json.LibraryDeleteFileResultJson;
import com.dortedex.aam.admin.api.json.LibraryDeleteFilesJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.api.json.LibrarySearchJson;
import com.dortedex.aam.admin.api.json.LibraryUrlItemJson;
import com.dortedex.aam.admin.service.LibraryService;
import com.dortedex.aam.admin.validation.annotation.DirTraversal;
import com.dortedex.aam.admin.validation.annotation.LibraryExists;
import com.dortedex.aam.admin.validation.annotation.MultipartFiles;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

@Tag(name = "Libraries", description = "Libraries resource is used to manage libraries and their content")
@RestController
@RequestMapping(value = "/webapi/v1/libraries")
@Slf4j
@Validated
class LibraryController {

	/**
	 * The only collaborator; every endpoint delegates its work here.
	 */
	private final LibraryService libraryService;

	LibraryController(LibraryService libraryService) {
		this.libraryService = libraryService;
	}


	/**
	 * Returns every library the service lists in one wrapper; no Pageable parameter is bound here.
	 */
	@GetMapping(produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "List libraries", description = "A GET request for retrieving list of libraries")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public PagedListWrapper<LibraryJson> listLibraries() {
		List<LibraryJson> libraries = libraryService.listLibraries();
		return new PagedListWrapper<>(libraries);
	}

	@GetMapping(value = "{libId}", produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Get library", description = "A GET request to retrieve a single library")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public SingleWrapper<LibraryJson> getLibrary(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId
	) {
		LibraryJson library = libraryService.getLibrary(libId);
		return new SingleWrapper<>(library);
	}

	@GetMapping(value = "{libId}/files", produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "List files of library", description = "A GET request to retrieve files of a specific path (folder) of the library.\n" +
			"The result is not paged.\n" +
			"If directories contain some unsupported files then those files are not returned.\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public PagedListWrapper<LibraryItemJson> listFiles(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestParam @DirTraversal String libPath,
			@ParameterObject @PageableDefault(sort = "name") Pageable pageable
	) {
		Page<LibraryItemJson> files = libraryService.listFiles(libId, libPath, pageable);
		return new PagedListWrapper<>(files);
	}

	@PostMapping(value = "{libId}/hasfiles", produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Try if library has files", description = "A POST request to try to find any file in the library.\n" +
			"The search is performed recursively, starting with the given library path.\n" +
			"The result is not paged.\n" +
			"If directories contain some unsupported files then those files are ignored.\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public SingleWrapper<Boolean> hasFiles(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestBody(required = false) @Valid LibrarySearchJson searchJson
	) {
		Boolean result = libraryService.hasFiles(libId, searchJson);
		return new SingleWrapper<>(result);
	}

	/**
	 * Unlike in hasFiles, the search body is required here. Every query parameter, including page
	 * and sort if sent, is forwarded as a raw multi-map to searchFiles; the bound Pageable itself
	 * is not passed to the service.
	 */
	@PostMapping(value = "{libId}/search",
	consumes = {MediaType.APPLICATION_JSON_VALUE},
	produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Search files", description = "A POST request to retrieve files containing a specified pattern (substring) in their name.\n" +
			"The search is performed recursively, starting with the given library path.\n" +
			"The result is not paged.\n" +
			"If directories contain some unsupported files then those files are not returned.\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public PagedListWrapper<LibraryItemJson> searchFiles(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestBody @Valid LibrarySearchJson searchJson,
			@RequestParam MultiValueMap<String, String> allRequestParams,
			@ParameterObject @PageableDefault(sort = "source.name") Pageable pageable
	) {
		List<LibraryItemJson> files = libraryService.searchFiles(libId, searchJson, allRequestParams);
		return new PagedListWrapper<>(files);
	}

	/**
	 * No produces value is declared because the content type is chosen per file below.
	 */
	@GetMapping("{libId}/downloadFile")
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Download file", description = "A GET request to download a file of the library")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public ResponseEntity<Resource> downloadFile(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestParam @DirTraversal String file,
			HttpServletRequest request
	) {
		// The service turns the library ID and the validated relative path into a Resource.
		Resource resource = libraryService.loadFileAsResource(libId, file);

		String contentType = null;
		try {
			// The MIME type is looked up from the file's absolute path through the servlet
			// container's mapping. getFile throws IOException for resources not backed by a file;
			// that is only logged, so the download still proceeds.
			contentType = request.getServletContext().getMimeType(resource.getFile().getAbsolutePath());
		} catch (IOException ex) {
			log.warn("Could not determine a content type of file: {}", file);
		}

		// getMimeType returns null for unmapped extensions, and the catch above also leaves null.
		// In both cases the generic binary type is used; for example, a file named notes.xyz with
		// no mapping is sent as application/octet-stream.
		if(contentType == null) {
			contentType = "application/octet-stream";
		}

		// The attachment disposition makes browsers save the file rather than display it, using
		// the resource's own file name in quotes, and the body is the Resource itself.
		return ResponseEntity.ok()
				.contentType(MediaType.parseMediaType(contentType))
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
				.body(resource);
	}

	@PostMapping("{libId}/uploadFiles")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Upload files", description =
			"A POST request to upload a file into the library.\n" +
			"The maximal file(s) size is 300 MB.\n" +
			"An attempt to send bigger files results as an error with the 400 status code.\n" +
			"An attempt to send unsupported file (checked by file extension) will result in 415 status code.\n" +
			"Supported file formats (file extensions) are mp3, mp4, mpeg, aac, wma, ogg, flac, wav\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public void uploadFiles(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestParam(defaultValue = "") @DirTraversal String libPath,
			@RequestParam @MultipartFiles(supportedSuffixes = { "mp3", "mp4", "mpeg", "aac", "wma", "ogg", "flac", "wav" }) MultipartFile[] files
	) {
		// Files are stored one at a time in request order. If storeFile throws for one file, the
		// files before it stay stored, the rest are skipped, and the error replaces the 204
		// response.
		Stream.of(files).forEachOrdered(file -> {
			libraryService.storeFile(libId, libPath, file);
		});
	}

	@PostMapping("{libId}/createDirectory")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Create directory", description = "A POST request to create a folder (directory) in the library")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public void createDirectory(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestParam @DirTraversal String libPath
	) {
		libraryService.createDirectory(libId, libPath);
	}

	@PostMapping(value = "{libId}/batchDelete",
	consumes = {MediaType.APPLICATION_JSON_VALUE},
	produces = {"application/x-ndjson"})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Delete files or directories", description =
			"A POST request to batch recursive deletion of files and directories in a library.\n" +
			"The response content type is `application/x-ndjson` - a stream of new-line delimited JSONs.\n" +
			"Each line contains a JSON object with the result of a particular file/directory deletion.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public Flux<LibraryDeleteFileResultJson> deleteFilesOrDirectories(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestBody LibraryDeleteFilesJson filesToDelete
	) {
		return libraryService.deleteFilesDirs(libId, filesToDelete);
	}

	@GetMapping(value = "{libId}/items", produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "List files of library", description = "A GET request to retrieve files of a specific path (folder) of the library.\n" +
			"The result is not paged.\n" +
			"If directories contain some unsupported files then those files are not returned.\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public PagedListWrapper<LibraryItemJson> listItemsAndFiles(
			@PathVariable @LibraryExists int libId,
			@RequestParam @DirTraversal String path,
			@ParameterObject @PageableDefault(sort = "name") Pageable pageable
	) {
		Page<LibraryItemJson> files = libraryService.listFiles(libId, path, pageable);
		return new PagedListWrapper<>(files);
	}

	/**
	 * File paths are passed to acquireIds unchanged and in request order. The returned list may be
	 * shorter than the input when some paths have no physical file, so when the sizes differ, IDs
	 * cannot be paired with paths by position alone.
	 */
	@PostMapping(value = "{libId}/items/acquireIds",
	consumes = {MediaType.APPLICATION_JSON_VALUE},
	produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Acquire ids", description =
			"A POST request to acquire library item IDs for a batch of file paths.\n" +
			"As a side effect, it creates DB records for files, which are not in the DB yet.\n" +
			"\n" +
			"The operation skips file paths which do not relate to real physical files.\n" +
			"In such case, the response contains less IDs than the number of file paths in the request.\n" +
			"\n" +
			"WARNING: It is very important to use *exact* file paths, as they are returned from the\n" +
			"`GET library/{libId}/items` endpoint.\n" +
			"Especially the path separator has to be preserved.\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public SingleWrapper<List<Integer>> acquireIds(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestBody List<String> filePaths
	) {
		// The ID list is wrapped as one value, not as a paged list.
		List<Integer> ids = libraryService.acquireIds(libId, filePaths);
		return new SingleWrapper<>(ids);
	}

	/**
	 * The service result, not the request body, is returned, so the caller receives whatever the
	 * service filled in, such as the new item ID named in the description.
	 */
	@PostMapping(value = "{libId}/createUrl",
			consumes = {MediaType.APPLICATION_JSON_VALUE},
			produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Create URL", description =
			"A POST request to create a URL item in the library.\n" +
			"The library item ID is returned.\n")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public SingleWrapper<LibraryUrlItemJson> createUrl(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestBody LibraryUrlItemJson urlJson
	) {
		LibraryUrlItemJson url = libraryService.createUrl(libId, urlJson);
		return new SingleWrapper<>(url);
	}

	@PostMapping(value = "{libId}/deleteUrl",
			consumes = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Delete URL", description =
			"A POST request to delete a URL item in the library.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public void deleteUrl(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@RequestBody LibraryUrlItemJson urlJson
	) {
		// Only libItemId is read from the body; its other fields play no part in the deletion.
		libraryService.deleteUrl(libId, urlJson.getLibItemId());
	}

	@GetMapping(value = "{libId}/items/{itemId}", produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Get library item", description =
			"A GET request to load library item")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public SingleWrapper<LibraryItemJson> getItem(
			@Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
			@PathVariable int itemId
	) {
		// Only libId carries @LibraryExists, so itemId reaches getItem unchecked, and whether it
		// belongs to that library is left to the service.
		LibraryItemJson item = libraryService.getItem(libId, itemId);
		return new SingleWrapper<>(item);
	}


}
