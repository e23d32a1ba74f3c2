${sview(filename: 'list.tpl', bindings: binding.variables)}
${sview(filename: 'edit.tpl', bindings: binding.variables)}
