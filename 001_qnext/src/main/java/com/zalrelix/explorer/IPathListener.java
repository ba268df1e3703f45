package com.zalrelix.explorer;

// SHELL
public interface IPathListener {
}
